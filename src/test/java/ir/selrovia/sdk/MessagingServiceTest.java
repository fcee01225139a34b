/*
 * Robolectric tests of the SDK's messaging service against an in-process PushServer, covering
 * token storage and registration, live-activity notifications, and the SDK's own messages,
 * including listener delivery, deduplication and open reports. setUp resets PushSdk's static state
 * and the shared got list before each test, because both outlive a single test.
 */
package ir.selrovia.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import pushserver.PushServer;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
  /**
   * Static so that the anonymous receiver in rec can append to it; every receiver call is recorded
   * as one string, so tests assert order and content at once.
   */
  public static List<String> got = new ArrayList<>();
  public static ClickListenerHolder rec = new ClickListenerHolder(new ReceiverRef() {
    public void onNotificationClick(Map<String, String> e) { got.add("click " + e.get("ialert_id")); }
    public void onNewToken(String t) { got.add("token " + t); }
    public void onMessage(Map<String, String> d, String id, String type) { got.add(id + " " + type + " " + d.get("k")); }
  });
  public Application app = RuntimeEnvironment.getApplication();
  public PushServer server = new PushServer().start();
  /**
   * Registered with the server in setUp under the application's package name.
   */
  public String key = "ia_pk_test";

  @Before public void setUp() throws Exception {
    PushSdk.INSTANCE.setPushManager(null);
    PushSdk.clickListener = null;
    PushSdk.ready = false;
    PushSdk.listeners.clear();
    got.clear();
    server.addApp(key, app.getPackageName(), new JSONObject("{type:app}"));
  }

  @After public void tearDown() { server.stop(); }

  public PushManager configure(String id, String token) {
    // The key is passed with a trailing space, yet the server knows it without one, so
    // registration succeeding shows configure trims it.
    PushSdk.INSTANCE.configure(app, key + " ", server.getUrl(), id, token);
    return PushSdk.INSTANCE.getPushManager(app);
  }

  public static void await(BooleanSupplier c) throws Exception {
    // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each time so
    // posted work runs, and then asserts the condition.
    for (int i = 0; i < 250 && !c.getAsBoolean(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
    assertTrue(c.getAsBoolean());
  }

  public static Intent msg(String... kv) {
    Intent i = new Intent();
    for (int n = 0; n < kv.length; n += 2) i.putExtra(kv[n], kv[n + 1]);
    return i;
  }

  /**
   * Delivers the intent the way the service would receive it, then idles the main looper so
   * anything the service posted runs.
   */
  void start(Intent i) { Robolectric.buildService(IAlertMessagingService.class, i).create().startCommand(0, 1); ShadowLooper.idleMainLooper(); }

  String token(String t) {
    start(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", t));
    // Reads back the token the service stored, which shows it is saved even before configure.
    return app.getSharedPreferences("ialert_setup", 0).getString("fcm_token", null);
  }

  @Test public void newToken() throws Exception {
    assertEquals("t1", token("t1"));
    // With no id and token given, configure leaves registration null at first.
    assertNull(configure(null, null).registration);
    assertEquals("t2", token("t2"));
    // After configure, a new token is expected to register exactly one device carrying that push
    // token.
    await(() -> server.getDevices().size() == 1);
    var d = server.getDevices().values().iterator().next();
    assertEquals("t2", d.getRegistration().getString("push_token"));
    // The saved registration, keyed by the app key, must contain the token the server issued to
    // that device.
    await(() -> app.getSharedPreferences("ialert", 0).getString("ialert:" + key + ":registration", "").contains(d.getToken()));
    // Only once ready is set and a listener exists does a token reach onNewToken, so t1 and t2
    // leave no entry.
    PushSdk.ready = true;
    PushSdk.clickListener = rec;
    assertEquals("t3", token("t3"));
    assertEquals(List.of("token t3"), got);
  }

  Intent live(String ch, String ev, String... kv) {
    // The caller's fields go in first, then the type, channel and event extras are added on top.
    return msg(kv).putExtras(msg("ialert_type", "live_activity", "ialert_channel", ch, "event", ev));
  }

  @Test public void liveActivity() {
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    // a has a numeric timestamp, b a bad timestamp and bad content_state, c neither title nor
    // body, and d a pause event; only a and b are expected to post.
    start(live("a", "update", "title", "T", "timestamp", "120"));
    start(live("b", "update", "body", "B", "timestamp", "x", "content_state", "{bad"));
    start(live("c", "update", "timestamp", "5"));
    start(live("d", "pause", "title", "T"));
    var nm = app.getSystemService(NotificationManager.class);
    var snm = shadowOf(nm);
    assertEquals(2, snm.size());
    // Notifications are tagged by channel under a shared id, 6686.
    var n = snm.getNotification("ialert_live:a", 6686);
    // The timestamp is taken as seconds: 120 becomes when = 120000 ms.
    assertEquals(120000, n.when);
    assertEquals("ialert_default", n.getChannelId());
    assertNotNull(nm.getNotificationChannel("ialert_default"));
    // Both bits of 10 must be set, FLAG_ONGOING_EVENT (2) and FLAG_ONLY_ALERT_ONCE (8).
    assertEquals(10, n.flags & 10);
    var pi = shadowOf(n.contentIntent);
    // The request code is the tag's hashCode, so each channel gets its own PendingIntent.
    assertEquals("ialert_live:a".hashCode(), pi.getRequestCode());
    assertEquals("io.TalleNex.App.MainActivity", pi.getSavedIntent().getComponent().getClassName());
    // An unparsable timestamp leaves when at 0, and bad content_state does not stop the post.
    assertEquals(0, snm.getNotification("ialert_live:b", 6686).when);
    // An end event cancels that channel's notification.
    start(live("a", "end"));
    assertNull(snm.getNotification("ialert_live:a", 6686));
    assertEquals(1, snm.size());
    // With the notification permission denied, an update posts nothing.
    shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
    start(live("e", "update", "title", "T"));
    assertEquals(1, snm.size());
  }

  @Test public void ialertMessage() throws Exception {
    PushSdk.clickListener = rec;
    // Arrives before configure, so m0 is expected neither to reach the listener nor to be reported
    // as opened.
    start(msg("ialert_id", "m0", "k", "v"));
    configure(null, null);
    // Without an id, the message is not delivered to the listener.
    start(msg("k", "v"));
    start(msg("ialert_id", "m1", "k", "v1"));
    start(msg("ialert_id", "m2", "ialert_type", "inbox"));
    // A repeated id is not delivered again, though the open reports below number four over three
    // distinct ids.
    start(msg("ialert_id", "m1", "k", "again"));
    PushSdk.clickListener = null;
    // With no listener, m3 is still reported as opened.
    start(msg("ialert_id", "m3"));
    // m1 gets the default type push; m2 is an inbox message with no k, hence "inbox null".
    assertEquals(List.of("m1 push v1", "m2 inbox null"), got);
    await(() -> server.getOpens().size() == 4);
    assertEquals(Set.of("m1", "m2", "m3"), new HashSet<>(server.getOpens()));
  }
}
