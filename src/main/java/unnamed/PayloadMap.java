package unnamed;

import android.os.Bundle;

/**
 * The data keys of a push message's extras: every string extra but the push service's own
 * (google., gcm. and the delivery fields).
 */
public final class PayloadMap extends DataMap {
    public PayloadMap(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                put(key, (String) value);
            }
        }
    }
}
