package unnamed;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Posts the SDK's notifications, each under its tag with the fixed id 6686. */
public final class NotificationSender {
    public static final int ID = 6686;
    public final NotificationManagerCompat manager;

    public NotificationSender(Context context) {
        this.manager = NotificationManagerCompat.from(context);
    }

    public void post(String tag, Notification notification) {
        manager.notify(tag, ID, notification);
    }
}
