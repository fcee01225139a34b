/*
 * Receives push tokens and messages for the SDK. A new token is saved to private preferences and
 * then either handed to the registered click listener on the main thread, when the SDK reports
 * ready, or passed to a registration task through the push manager. Incoming messages take one of
 * two paths. "live_activity" messages with a channel and an update or end event become
 * LiveActivityData, which either goes to registered listeners or shows or cancels an ongoing
 * per-channel notification. Other messages carrying "ialert_id" are parsed into a PushMessage,
 * passed through markSeen and dispatched to the click listener on the main thread.
 */
package ir.selrovia.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import unnamed.ActivityTracker;
import unnamed.BundleParser;
import unnamed.CompletionContinuation;
import unnamed.CoroutineHelper;
import unnamed.DataMap;
import unnamed.DispatchTask;
import unnamed.ClickListenerHolder;
import unnamed.LiveActivityData;
import unnamed.LiveActivityEvent;
import unnamed.LongUtils;
import unnamed.MainThread;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.NotificationInfo;
import unnamed.NotificationSender;
import unnamed.NumberUtils;
import unnamed.ParseFailure;
import unnamed.PayloadMap;
import unnamed.PermissionUtils;
import unnamed.PushManager;
import unnamed.PushMessage;
import unnamed.PushSdk;
import unnamed.PushUtils;
import unnamed.ReceiverRef;
import unnamed.RegistrationTask;
import unnamed.RemoteMessage;
import unnamed.TaskRunnable;
import kotlin.Unit;

public final class IAlertMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String str) {
        PushSdk sdk = PushSdk.INSTANCE;
        // The token is stored before the readiness check, so it is kept whichever branch follows;
        // apply() writes asynchronously.
        getSharedPreferences("ialert_setup", MODE_PRIVATE).edit().putString("fcm_token", str).apply();

        boolean ready;
        // The ready flag is read while holding the PushSdk instance's monitor, which orders the
        // read against other code synchronizing on that instance.
        synchronized (sdk) {
            ready = PushSdk.ready;
        }
        if (ready) {
            ClickListenerHolder receiverHolder = PushSdk.clickListener;
            if (receiverHolder != null) {
                // The listener call is posted to the main-thread handler. When ready but no click
                // listener exists, the token is only saved.
                MainThread.handler.post(new TaskRunnable(25, receiverHolder.listener, str));
                return;
            }
            return;
        }
        // When not ready, a null push manager means the token is only stored.
        PushManager pm = sdk.getPushManager(this);
        if (pm != null) {
            // The task built from the manager and token is launched, and the returned object is
            // resumed with Unit.
            CoroutineHelper.launch(new RegistrationTask(pm, str, new CompletionContinuation(2), 0)).resumeWith(Unit.INSTANCE);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DataMap data = (PayloadMap) remoteMessage.getData();
        LiveActivityData liveActivityData = null;

        String channel;
        // The channel assignment inside the condition runs only after the type matches, so
        // non-live messages never read ialert_channel here.
        if (Objects.equals(data.get("ialert_type"), "live_activity") && (channel = (String) data.get("ialert_channel")) != null) {
            String event = (String) data.get("event");
            // A missing or unrecognised event leaves liveActivityData null, so the message falls
            // through to the ialert_id branch.
            LiveActivityEvent eventLiveActivityEvent = Objects.equals(event, "update") ? LiveActivityEvent.UPDATE
                    : Objects.equals(event, "end") ? LiveActivityEvent.END
                    : null;
            if (eventLiveActivityEvent != null) {
                String content = (String) data.get("content_state");
                JSONObject jSONObject = null;

                // Malformed content_state JSON is caught as a ParseFailure and then treated like a
                // missing one, so an empty JSONObject is used.
                if (content != null) {
                    Object result;
                    try {
                        result = new JSONObject(content);
                    } catch (Throwable th) {
                        result = new ParseFailure(th);
                    }
                    if (!(result instanceof ParseFailure)) {
                        jSONObject = (JSONObject) result;
                    }
                }

                if (jSONObject == null) {
                    jSONObject = new JSONObject();
                }
                String broadcast =  (String) data.get("ialert_broadcast");
                String title =(String) data.get("title");
                String body = (String) data.get("body");
                String sound = (String) data.get("sound");
                String timestamp = (String) data.get("timestamp");

                long aL;
                // A missing or unparseable timestamp becomes 0; for example "1700" gives 1700, and
                // "abc" gives 0.
                if (timestamp != null) {
                    Long longOrNull = LongUtils.parseLongOrNull(timestamp);
                    aL = longOrNull != null ? longOrNull : 0L;
                } else {
                    aL = 0;
                }
                Long l = null, l2 = null;
                Double d = null;
                String staleDate = (String) data.get("stale_date");
                // stale_date and dismissal_date stay null when absent or when parsing returns
                // null, unlike the timestamp, which defaults to 0.
                if (staleDate != null) {
                    l = LongUtils.parseLongOrNull(staleDate);
                }
                String dismissalDate = (String) data.get("dismissal_date");
                if (dismissalDate != null) {
                    l2 = LongUtils.parseLongOrNull(dismissalDate);
                }
                // relevance_score is parsed only when NumberUtils.isDecimal accepts it; a
                // NumberFormatException leaves it null.
                final String x = (String) data.get("relevance_score");
                if (x != null)
                    try {
                        if (NumberUtils.isDecimal(x))
                            d = Double.parseDouble(x);
                    } catch (final NumberFormatException e) {
                        d = null;
                    }

                liveActivityData = new LiveActivityData(channel, broadcast ,eventLiveActivityEvent, jSONObject,title, body, sound, aL, l, l2, d);
            }
        }

        if (liveActivityData != null) {
            CopyOnWriteArraySet activities = PushSdk.listeners;
            boolean empty = activities.isEmpty();
            // While any listener is registered, no notification is posted or cancelled.
            if (!empty) {
                Iterator it = activities.iterator();
                if (it.hasNext()) {
                    Object next = it.next();
                    next.getClass();
                    // The first element is null-checked through getClass, then
                    // ActivityTracker.finishAll runs and the method returns.
                    ActivityTracker.finishAll();
                    return;
                }
                return;
            }

            NotificationHelper helper = new NotificationHelper(this);
            String title = liveActivityData.title;
            String body = liveActivityData.body;
            Context context = helper.context;
            NotificationSender sender = new NotificationSender(context);
            // One tag per channel, for example channel "score" gives "ialert_live:score". Cancel
            // and post use the same tag and NotificationSender.ID, so an END removes what an
            // UPDATE posted.
            String tag = "ialert_live:".concat(liveActivityData.channelId);
            if (liveActivityData.event == LiveActivityEvent.END) {
                sender.manager.cancel(tag, NotificationSender.ID);
            } else {
                // An update with neither title nor body changes nothing.
                if (!(body == null && title == null)) {

                    String channelId = "ialert_default";
                    // Below API 33 no runtime permission is required; from 33 on, nothing is shown
                    // unless POST_NOTIFICATIONS has been granted.
                    if (Build.VERSION.SDK_INT < 33 || PermissionUtils.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        helper.ensureChannel(channelId);
                        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        NotificationBuilder builder = new NotificationBuilder(context, channelId);
                        builder.notification.icon = helper.getNotificationIcon();
                        builder.contentText = NotificationBuilder.formatText(body);
                        builder.contentTitle = NotificationBuilder.formatText(title);
                        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                        // The timestamp is in seconds and is converted to milliseconds, so 1700
                        // becomes 1700000. autoCancel is enabled only for a positive timestamp, so
                        // the default 0 leaves it off.
                        builder.notification.when = liveActivityData.timestampSeconds * 1000;
                        builder.autoCancel = liveActivityData.timestampSeconds > 0 ;
                        if (launchIntentForPackage != null) {
                            // Using the tag's hash as request code keeps one PendingIntent per
                            // channel. FLAG_UPDATE_CURRENT refreshes an existing one, and
                            // FLAG_IMMUTABLE satisfies the mutability flag that newer Android
                            // versions require.
                            builder.contentIntent = PendingIntent.getActivity(context, tag.hashCode(), launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        }
                        // A SecurityException from posting is swallowed so that message handling
                        // does not crash.
                        try {
                            sender.post(tag, builder.build());
                        } catch (SecurityException unused) {
                        }
                    }
                }
            }
        } else if (remoteMessage.getData().get("ialert_id") != null) {
            // Regular messages need both an ialert_id and a push manager; otherwise they are
            // ignored.
            PushManager pm = PushSdk.INSTANCE.getPushManager(this);
            if (pm == null) {
                return;
            }
            Bundle bundle = remoteMessage.bundle;

            NotificationInfo notificationInfo = remoteMessage.notificationInfo;
            // Notification info is built from the bundle only when it is absent and parseable,
            // then cached on the message for later reads.
            if (notificationInfo == null && BundleParser.canParse(bundle)) {
                BundleParser bundleParser = new BundleParser(bundle);
                notificationInfo = new NotificationInfo(bundleParser);
                remoteMessage.notificationInfo = notificationInfo;
            }
            NotificationInfo notificationInfo2 = notificationInfo;
            Map data2 = remoteMessage.getData();
            String title2 = notificationInfo2 != null ? notificationInfo2.title : null;
            String body2 = notificationInfo2 != null ? notificationInfo2.body : null;
            String uri = null;

            if (notificationInfo2 != null) {
                String str6 = notificationInfo2.imageUrl;
                // The image URL is round-tripped through Uri.parse; it stays null when there is no
                // info or no image.
                Uri parsedUri = str6 != null ? Uri.parse(str6) : null;
                if (parsedUri != null) {
                    uri = parsedUri.toString();
                }
            }

            PushMessage build = PushUtils.parseMessage(data2, title2, body2, uri);
            if (build == null) {
                return;
            }

            // Processing continues only when markSeen returns true for this message.
            if (!pm.markSeen(build, true)) {
                return;
            }
            ClickListenerHolder holder = PushSdk.clickListener;
            if (null == holder) {
                // markSeen has already run at this point, so a missing click listener only skips
                // the dispatch.
                return;
            }
            Map data3 = remoteMessage.getData();
            String messageId = build.id;

            String type = build.kind.value;
            Handler handler = MainThread.handler;
            ReceiverRef ref = holder.listener;
            // The raw data map, message id and kind value are delivered on the main thread.
            handler.post(new DispatchTask(ref, data3, messageId, type));
        }
    }
}
