/*
 * Checks that MainActivity turns new intents into open events carrying a deep link on its
 * eventSink, that intents arriving before a sink exists are dropped, and which extras can produce
 * a link.
 */
package io.TalleNex.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void newIntentEmitsItsDeepLink() {
        List<String> events = new ArrayList<>();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Sent before any sink is set, so this link must not appear in events.
        app.newIntent(new Intent().putExtra("link", "dropped without a sink"));
        app.get().eventSink = (event, data, extra) -> events.add(event + " " + data + " " + extra);
        app.newIntent(new Intent().putExtra("link", "exampleapp://open/push/w1/c9"));
        // Extras other than link are also searched, so an exampleapp URI under note still yields
        // an open event.
        app.newIntent(new Intent().putExtra("note", "exampleapp://open/push/w2/c3"));
        app.newIntent(new Intent().putExtra("workspace_id", "w1").putExtra("conversation_id", "c9"));
        // A foreign scheme and a missing conversation_id give no event, so only three events are
        // expected, each with a null extra.
        app.newIntent(new Intent().putExtra("workspace_id", "w1").putExtra("note", "other://x"));
        assertEquals(List.of("open exampleapp://open/push/w1/c9 null", "open exampleapp://open/push/w2/c3 null",
                "open exampleapp://open/push/w1/c9 null"), events);
        assertNull(MainActivity.extractDeepLink(null));
    }
}
