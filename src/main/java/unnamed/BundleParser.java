package unnamed;

import android.os.Bundle;

/** Reads the notification part of a push message's extras (the gcm.n. or gcm.notification. keys). */
public final class BundleParser {
    public final Bundle bundle;

    public BundleParser(Bundle bundle) {
        this.bundle = bundle;
    }

    public static boolean canParse(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                return true;
            }
        }
        return false;
    }

    public String getString(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }
}
