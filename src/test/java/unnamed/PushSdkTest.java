/*
 * Exercises the PushSdk singleton end to end: configuration and manager reuse, Firebase token
 * refresh across app configs, the notification-open activity and the background sync worker.
 * setup() reads back what the SDK saved in the ialert_setup preferences.
 */
package unnamed;

import static ir.selrovia.sdk.MessagingServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;
import com.google.firebase.*;
import com.google.firebase.messaging.FirebaseMessaging;
import ir.selrovia.sdk.*;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import pushserver.PushServer;

// Server, app, reset and helpers: MessagingServiceTest's.
@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {
  MessagingServiceTest t = new MessagingServiceTest();
  Application app = t.app;
  PushServer server = t.server;
  PushSdk sdk = PushSdk.INSTANCE;

  @Before public void setUp() throws Exception { t.setUp(); }

  @After public void tearDown() { t.tearDown(); }

  void config(String json) throws Exception { server.addApp(t.key, app.getPackageName(), new JSONObject(json)); }

  String setup(String name) { return app.getSharedPreferences("ialert_setup", 0).getString(name, null); }

  @Test public void setupAndManager() {
    assertNull(sdk.getPushManager(app));
    // Without ids, configure saves the API URL but no registration. The same arguments return the
    // same manager, while given ids make a new manager that carries them without registering on
    // the server.
    PushManager pm = t.configure(null, null);
    assertEquals(server.getUrl(), setup("api_url"));
    assertNull(pm.registration);
    assertSame(pm, t.configure(null, null));
    var pm2 = t.configure("dev_a", "tok_a");
    assertNotSame(pm, pm2);
    assertEquals("tok_a", pm2.registration.deviceToken);
    assertEquals("dev_b", t.configure("dev_b", "tok_b").registration.deviceId);
    assertTrue(server.getDevices().isEmpty());
  }

  String refresh(PushManager pm) throws Exception {
    return (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> sdk.refreshToken(app, pm, c));
  }

  FirebaseMessaging fcm(String name) {
    for (FirebaseApp a : FirebaseApp.getApps(app)) if (a.getName().equals(name)) return a.get(FirebaseMessaging.class);
    return null;
  }

  @Test public void refreshToken() throws Exception {
    PushManager pm = t.configure(null, null);
    // A firebase block makes the SDK create a Firebase app named ialert from it; that app's token
    // is returned, kept on a second call and saved as fcm_token.
    config("{type:app,firebase:{project_id:p,application_id:a,api_key:k,sender_id:'1'}}");
    String f = refresh(pm);
    assertEquals(fcm("ialert").getToken().getResult(), f);
    assertEquals(f, refresh(pm));
    assertEquals(f, setup("fcm_token"));
    // The Firebase app registry is static and rejects a repeated name, so the default app is made
    // only once per process, with a sender id so that its token request succeeds.
    if (fcm("[DEFAULT]") == null)
      FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setGcmSenderId("2").build(), "[DEFAULT]");
    config("{type:app}");
    String d = refresh(pm);
    assertEquals(fcm("[DEFAULT]").getToken().getResult(), d);
    // Another package makes /config answer 404, and the last token is returned unchanged; a web
    // config then gives no token and clears the saved one.
    server.addApp(t.key, "x", new JSONObject());
    assertEquals(d, refresh(pm));
    config("{type:web}");
    assertNull(refresh(pm));
    assertNull(setup("fcm_token"));
  }

  Intent open(String... kv) {
    // The open activity must finish itself after starting the next activity, which is returned.
    var a = Robolectric.buildActivity(IAlertOpenActivity.class, msg(kv)).setup().get();
    assertTrue(a.isFinishing());
    return shadowOf(a).getNextStartedActivity();
  }

  @Test public void notificationOpen() throws Exception {
    t.configure(null, null);
    sdk.setForwardClicks(true);
    PushSdk.clickListener = rec;
    // ialert_url wins over url, and the clicked id becomes the pending data.
    Intent i = open("ialert_id", "m1", "ialert_url", "https://x.io/a", "url", "https://y.io");
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://x.io/a", i.getDataString());
    assertEquals("m1", sdk.getPendingData().get("ialert_id"));
    // From here on, unresolvable intents fail, so the custom scheme falls back to the app's main
    // activity, which carries the link as data and as the ialert_url extra.
    shadowOf(app).checkActivities(true);
    i = open("ialert_id", "m2", "url", "myapp://b");
    assertEquals("io.TalleNex.App.MainActivity", i.getComponent().getClassName());
    assertEquals("myapp://b", i.getDataString());
    assertEquals("myapp://b", i.getStringExtra("ialert_url"));
    // A javascript: link in any letter case, or a blank message id, opens with no data; the blank
    // id is not reported, which gives three opens and three clicks.
    assertNull(open("ialert_id", "m3", "url", "JavaScript:alert(1)").getData());
    assertNull(open("ialert_id", " ", "url", "https://x.io").getData());
    await(() -> server.getOpens().size() == 3);
    assertEquals("[click m1, click m2, click m3]", "" + got);
  }

  @Test public void syncWorker() throws Exception {
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    var w = TestWorkerBuilder.from(app, IAlertSyncWorker.class, Runnable::run).build();
    assertEquals(Result.success(), w.doWork());
    t.configure(null, null);
    assertEquals(Result.success(), w.doWork());
    // The device is put into the server directly so configure can use it; the worker then shows
    // both messages, tagged by message id.
    server.getDevices().put("d", new PushServer.Device("d", "tok", new JSONObject()));
    t.configure("d", "tok");
    String m1 = server.send("d", new JSONObject("{title:Hi}")), m2 = server.send("d", new JSONObject("{body:Yo}"));
    assertEquals(Result.success(), w.doWork());
    var nm = shadowOf(app.getSystemService(NotificationManager.class));
    assertEquals(2, nm.size());
    assertNotNull(nm.getNotification(m1, 6686));
    assertNotNull(nm.getNotification(m2, 6686));
  }
}
