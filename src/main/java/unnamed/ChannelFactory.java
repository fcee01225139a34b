package unnamed;

import android.app.NotificationChannel;
import android.os.Build;

public final class ChannelFactory {
    private ChannelFactory() {
    }

    /** Channels exist from API 26 on. */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new CompatibilityException(26);
        }
    }

    public static NotificationChannel createChannel(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static void silence(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
