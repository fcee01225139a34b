/*
 * Drives PushManager against a fresh in-process PushServer per test and turns its suspend
 * functions into blocking JUnit calls through run(). reg() registers a device and queues two
 * messages, a with a title and b with a body, which the tests then poll, acknowledge, click or
 * show. Realtime state is read by reflection on the private connection field. Asynchronous effects
 * are awaited by polling for about five seconds.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.WebSocket;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
  /**
   * A Java view of a Kotlin suspend lambda: it takes the continuation and returns either the
   * result or the suspended marker.
   */
  interface S<T> { Object call(Continuation<? super T> c); }
  Application ctx = RuntimeEnvironment.getApplication();
  PushServer server = new PushServer().start();
  PushManager pm;
  String dev, a, b;

  @Before public void setUp() throws Exception {
    server.addApp("ia_pk_test", ctx.getPackageName(), new JSONObject());
    pm = pm("ia_pk_test");
  }

  @After public void tearDown() { pm.stop(); server.stop(); }

  /**
   * Every manager made here shares the app's DeviceStorage, so a new one sees what earlier ones
   * saved or cleared.
   */
  PushManager pm(String key) {
    return new PushManager(new PushConfig(key, new DeviceStorage(ctx), server.getUrl(), server.getRealtimeUrl(),
        new TransportFactory(2), new BackoffPolicy(28), Executors.newSingleThreadScheduledExecutor()));
  }

  <T> T run(S<T> s) throws Exception {
    // From Java, runBlocking's block is a Function2 of scope and continuation; the scope is
    // ignored.
    return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (x, c) -> s.call(c));
  }

  String err(S<?> s) { return assertThrows(PushException.class, () -> run(s)).getCode(); }

  void reg() throws Exception {
    dev = run((S<DeviceInfo>) c -> pm.register(null, new RegistrationOptions(), c)).getId();
    a = server.send(dev, new JSONObject().put("title", "A"));
    b = server.send(dev, new JSONObject().put("body", "B"));
  }

  /**
   * 100 tries 50 ms apart give about 5 s before the final assert fails.
   */
  void await(Callable<Boolean> ok) throws Exception {
    for (int i = 0; i < 100 && !ok.call(); i++) Thread.sleep(50);
    assertTrue(ok.call());
  }

  boolean up() throws Exception {
    java.lang.reflect.Field f = PushManager.class.getDeclaredField("connection");
    f.setAccessible(true);
    RealtimeConnection c = (RealtimeConnection) f.get(pm);
    return c != null && c.getConnected();
  }

  PushServer.Message msg(String id) { return server.message(id); }

  @Test public void registration() throws Exception {
    assertEquals("invalid_public_key", assertThrows(PushException.class, () -> pm("sk_test")).getCode());
    assertEquals("not_registered", err(pm::pollMessages));
    reg();
    JSONObject r = server.getDevices().get(dev).getRegistration();
    String id = r.getString("installation_id");
    assertTrue(id.startsWith("ia_android_"));
    // Registering without a push token sends the installation id as the token.
    assertEquals(id, r.getString("push_token"));
    assertEquals("android0.7.0", r.getString("platform") + r.getString("sdk_version"));
    assertTrue(r.has("locale") && r.has("timezone"));
    String d2 = run((S<DeviceInfo>) c -> pm.register("fcm", new RegistrationOptions(), c)).getId();
    r = server.getDevices().get(d2).getRegistration();
    // Re-registering with a token creates a new device but keeps the installation id, and a fresh
    // manager loads that newer device.
    assertEquals("fcm" + id, r.getString("push_token") + r.getString("installation_id"));
    assertEquals(d2, pm("ia_pk_test").registration.deviceId);
  }

  @Test public void realtime() throws Exception {
    reg();
    pm.getConnectionListeners().add(new ConnectivityListener(new ConnectivityWatcher(ctx)));
    pm.start();
    // A second start must not open another socket, as the size check below shows.
    pm.start();
    await(this::up);
    assertEquals(1, server.getSockets().size());
    WebSocket old = server.getSockets().get(0);
    // Closing from the server side must make the manager reconnect on a new socket by itself.
    old.close(1000, null);
    await(() -> server.getSockets().size() == 1 && server.getSockets().get(0) != old && up());
    pm.stop();
    await(() -> server.getSockets().isEmpty());
    assertFalse(up());
  }

  @Test public void acknowledgments() throws Exception {
    reg();
    // No socket is open yet and the check follows the call at once, so the delivered ack went over
    // HTTP; the duplicate id is harmless.
    run(c -> pm.deliverOrQueue(asList(a, a), AckStatus.DELIVERED, c));
    assertTrue(msg(a).getDeliveredAt() != null && !msg(a).getClicked() && msg(b).getDeliveredAt() == null);
    pm.start();
    await(this::up);
    // Revoking rejects HTTP calls while the server keeps the open socket, so these clicks can only
    // arrive over realtime; a click also marks b as delivered.
    server.revoke(dev);
    run(c -> pm.deliverOrQueue(asList(a, b, a), AckStatus.CLICKED, c));
    await(() -> msg(a).getClicked() && msg(b).getClicked() && msg(b).getDeliveredAt() != null);
  }

  @Test public void pollMessages() throws Exception {
    reg();
    List<PushMessage> l = run((S<List<PushMessage>>) pm::pollMessages);
    // The server lists its inbox newest first, yet the manager returns a before b.
    assertEquals(asList(a, b), asList(l.get(0).id, l.get(1).id));
    assertNotNull(msg(b).getDeliveredAt());
    // A second manager on the same storage gets nothing back, so messages that were already polled
    // are not returned twice.
    assertTrue(run((S<List<PushMessage>>) pm("ia_pk_test")::pollMessages).isEmpty());
  }

  @Test public void syncActiveNotifications() throws Exception {
    shadowOf(ctx).grantPermissions("android.permission.POST_NOTIFICATIONS");
    NotificationHelper h = new NotificationHelper(ctx);
    reg();
    server.send(dev, new JSONObject());
    server.send(dev, new JSONObject().put("title", "C").put("sender", new JSONObject()));
    // Of the four messages, the empty one has neither title nor body and is not shown; a second
    // sync shows nothing new.
    assertEquals(3, (int) run((S<Integer>) c -> pm.syncActiveNotifications(h, c)));
    assertEquals(3, ctx.getSystemService(NotificationManager.class).getActiveNotifications().length);
    assertNotNull(msg(b).getDeliveredAt());
    assertEquals(0, (int) run((S<Integer>) c -> pm.syncActiveNotifications(h, c)));
  }

  @Test public void handleClick() throws Exception {
    reg();
    run((S<List<PushMessage>>) pm::pollMessages);
    // Each click posts an open, duplicates included, so three opens cover two ids.
    for (String id : asList(a, a, b)) run(c -> pm.handleClick(Collections.singletonMap("ialert_id", id), c));
    await(() -> server.getOpens().size() == 3);
    assertEquals(new HashSet<>(asList(a, b)), new HashSet<>(server.getOpens()));
    assertTrue(msg(a).getClicked() && msg(b).getClicked());
  }

  @Test public void errors() throws Exception {
    reg();
    pm.start();
    await(this::up);
    // device_token_invalid clears the registration in memory and in storage. The server never
    // closes sockets on revoke, so the empty socket list shows the manager drops its own
    // connection.
    server.revoke(dev);
    assertEquals("device_token_invalid", err(pm::pollMessages));
    assertNull(pm.registration);
    assertNull(pm("ia_pk_test").registration);
    await(() -> server.getSockets().isEmpty());
    assertEquals("not_registered", err(pm::pollMessages));
  }
}
