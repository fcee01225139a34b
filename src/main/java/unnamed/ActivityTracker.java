package unnamed;

import android.app.Activity;

/** Finishes the activities tracked in the SDK's listeners. */
public final class ActivityTracker {
    private ActivityTracker() {
    }

    public static void finishAll() {
        for (Object listener : PushSdk.listeners) {
            if (listener instanceof Activity) {
                ((Activity) listener).finish();
            }
        }
    }
}
