/*
 * Robolectric entry point that launches the app's launcher activity, installs an event sink that
 * prints each event, and then sends one new intent whose string extras come from the extras system
 * property.
 */
package io.TalleNex.App;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host does, in Robolectric: the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest; if none is declared, launch is null
        // and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives create, start and resume, so the activity is live before the sink is set;
        // the cast below requires the launcher to be MainActivity.
        ActivityController<? extends Activity> app = Robolectric.buildActivity(type, launch).setup();
        ((MainActivity) app.get()).eventSink = (event, data, extra) -> System.out.println("event " + event + ": " + data);
        Intent intent = new Intent();
        // The property holds whitespace-separated key=value pairs; "link=a b=c=d" gives link "a"
        // and b "c=d", because only the first '=' splits, and tokens without '=' are skipped.
        for (String pair : System.getProperty("extras", "").trim().split("\\s+")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        app.newIntent(intent);
    }
}
