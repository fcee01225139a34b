/*
 * Acts as a trampoline for notification clicks. It lets the SDK handle the click from the intent
 * extras and, if the SDK declines, starts the app's launcher activity in a new task before
 * finishing itself.
 */
package ir.selrovia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PushSdk;

public final class IAlertOpenActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushSdk sdk = PushSdk.INSTANCE;

        if (!sdk.handleNotificationClick(this, getIntent().getExtras())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                try {
                    // Launch failures are ignored so that the activity still reaches finish().
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable th) {
                }
            }
        }
        finish();
    }
}
