/*
 * Turns an incoming intent's extras into a push deep link. When the activity gets a new intent, it
 * forwards that link to the event sink as an "open" event. The link is looked up in a fixed order:
 * first an explicit "link" extra, then any string extra that already carries the push prefix, then
 * one built from the workspace and conversation ids.
 */
package io.TalleNex.App;

import android.content.Intent;
import android.os.BaseBundle;

import kotlin.text.StringsKt;
import unnamed.BaseActivity;
import unnamed.EventSink;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public String lastLink;
    public EventSink eventSink;

    /**
     * Returns null when the intent or its extras are missing, or when none of the three lookups
     * succeeds. Only String values are considered.
     */
    public static String extractDeepLink(Intent intent) {
        if (intent != null) {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                String string = extras.getString("link");
                if (string != null) {
                    return string;
                }
                // Any extra that already holds a push deep link is used as is
                for (String key : extras.keySet()) {
                    // Non-string extras are skipped by the instanceof check, so a numeric or
                    // parcelable extra can never be returned.
                    Object obj = extras.get(key);
                    if (obj instanceof String) {
                        String value = (String) obj;
                        // The prefix test is case-sensitive. Bundle keys have no defined order, so
                        // when several extras match, which one is returned depends on the bundle.
                        if (StringsKt.startsWith(value, "exampleapp://open/push/", false)) {
                            return value;
                        }
                    }
                }
                String workspaceId = extras.getString("workspace_id");
                String conversationId = extras.getString("conversation_id");
                if (workspaceId != null && conversationId != null) {
                    return "exampleapp://open/push/" + workspaceId + "/" + conversationId;
                }
            }
        }
        return null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String extractDeepLink = extractDeepLink(intent);
        if (extractDeepLink != null) {
            // If no sink has been set yet, the extracted link is dropped rather than kept for
            // later.
            EventSink eventSink = this.eventSink;
            if (eventSink != null) {
                eventSink.emit("open", extractDeepLink, null);
            }
        }
    }
}
