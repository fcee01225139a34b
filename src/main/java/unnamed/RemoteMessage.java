/*
 * Holds a push message's extras and builds one PayloadMap over them on the first getData call,
 * which every later call returns unchanged.
 */
package unnamed;

import android.os.Bundle;

import java.util.Map;

/** A push message as the push service delivers it: its extras, and its data keys on demand. */
public final class RemoteMessage {
    public final Bundle bundle;
    public NotificationInfo notificationInfo;
    private PayloadMap data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Synchronized, so two threads making the first call at the same time still create only one
     * map.
     */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            data = new PayloadMap(bundle);
        }
        return data;
    }
}
