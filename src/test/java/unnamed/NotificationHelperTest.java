/*
 * Posts PushMessages through NotificationHelper under Robolectric with native graphics, so PNGs
 * really encode and decode. Avatar and picture images come from a MockWebServer queue, one reply
 * per fetch. show() reads each result back from the shadow NotificationManager, using the message
 * id as tag and the fixed id 6686. POST_NOTIFICATIONS is granted before every test.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Bitmap;
import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationHelperTest {
  /**
   * T plus TextStyle or PictureStyle is the style class Android stores under the android.template
   * extra E; SND is the URI of the chime raw resource.
   */
  static final String P = "android.permission.POST_NOTIFICATIONS", SND = "android.resource://io.TalleNex.App/" + io.TalleNex.App.R.raw.chime, T = "android.app.Notification$Big", E = "android.template";
  Application a = RuntimeEnvironment.getApplication();
  MockWebServer s = new MockWebServer();
  NotificationHelper h = new NotificationHelper(a);
  NotificationManager nm = h.notificationManager;
  String u = s.url("/").toString();
  @Before public void up() { shadowOf(a).grantPermissions(P); }
  @After public void down() throws Exception { s.shutdown(); }
  /**
   * Queues one white |w|×6 PNG with status 200 when w is positive and 404 otherwise, so q(-4)
   * checks that an image behind an error status is dropped.
   */
  void q(int w) {
    var r = new MockResponse().setResponseCode(w > 0 ? 200 : 404);
    var o = new java.io.ByteArrayOutputStream();
    var b = Bitmap.createBitmap(Math.abs(w), 6, Bitmap.Config.ARGB_8888);
    b.eraseColor(-1);
    b.compress(Bitmap.CompressFormat.PNG, 100, o);
    s.enqueue(r.setBody(new Buffer().write(o.toByteArray())));
  }
  /**
   * Returns null when nothing was posted under this tag; the data {k:v} and click URL u ride along
   * on every message.
   */
  Notification show(String id, String t, String b, SenderInfo f, String img, String snd) throws Exception {
    h.showNotification(new PushMessage(id, MessageKind.PUSH, t, b, new JSONObject("{k:v}"), f, img, snd, "u"));
    return shadowOf(nm).getNotification(id, 6686);
  }
  String x(Notification n, String k) { return "" + n.extras.get(k); }
  @Test public void showNotification() throws Exception {
    var n = show("a", "T", "B", null, null, "Chime.wav");
    assertEquals("ialert_sound_chime " + SND, n.getChannelId() + " " + nm.getNotificationChannel(n.getChannelId()).getSound());
    // 16 is FLAG_AUTO_CANCEL and 1 is PRIORITY_HIGH; a title plus a body gives BigTextStyle, and
    // Chime.wav matching the chime channel shows that case and extension are ignored.
    assertEquals("16 1 " + T + "TextStyle", (n.flags & 16) + " " + n.priority + " " + x(n, E));
    var i = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("a u v ir.selrovia.sdk.IAlertOpenActivity 97", i.getStringExtra("ialert_id") + " " + i.getStringExtra("ialert_url") + " " + i.getStringExtra("k") + " " + i.getComponent().getClassName() + " " + shadowOf(n.contentIntent).getRequestCode());
    // Sound none picks the silent channel and group, and an unknown name falls back to the default
    // channel. With neither title nor body, or without the permission, nothing is posted.
    n = show("b", null, "B", null, null, "none");
    assertEquals("ialert_silent silent", n.getChannelId() + " " + n.getGroup());
    assertEquals("ialert_default", show("c", "T", null, null, null, "nope").getChannelId());
    assertNull(show("d", null, null, null, null, null));
    shadowOf(a).denyPermissions(P);
    assertNull(show("e", "T", "B", null, null, null));
  }
  @Test public void sender() throws Exception {
    q(8);
    var n = show("a", "Hi", "yo", new SenderInfo("s1", "Ann", u), null, null);
    var st = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    assertEquals("msg Ann yo Hi ialert_sender_s1", n.category + " " + st.getUser().getName() + " " + st.getMessages().get(0).getText() + " " + st.getConversationTitle() + " " + n.getShortcutId());
    var b = n.getLargeIcon().getBitmap();
    // The 8×6 avatar comes back 6 px wide, with a near-transparent corner and an opaque white
    // centre, so it is cut to its shorter side with the corners cleared.
    assertEquals("6 true -1", b.getWidth() + " " + (b.getPixel(0, 0) >>> 24 < 50) + " " + b.getPixel(3, 3));
    // Without a body the text repeats the title and no conversation title is set; a missing sender
    // id keys the shortcut by name, and no avatar URL means no large icon.
    n = show("b", "Bob", null, new SenderInfo(null, "Bob", null), null, null);
    assertEquals("Bob Bob null ialert_sender_Bob null", x(n, Notification.EXTRA_TITLE) + " " + x(n, Notification.EXTRA_TEXT) + " " + x(n, Notification.EXTRA_CONVERSATION_TITLE) + " " + n.getShortcutId() + " " + n.getLargeIcon());
    // A nameless sender gets plain text style and no shortcut, which leaves two dynamic shortcuts.
    n = show("c", "T", "B", new SenderInfo("z", null, null), null, null);
    assertEquals("T B null " + T + "TextStyle", x(n, Notification.EXTRA_TITLE) + " " + x(n, Notification.EXTRA_TEXT) + " " + n.getShortcutId() + " " + x(n, E));
    assertEquals(2, ShortcutManagerCompat.getDynamicShortcuts(a).size());
  }
  @Test public void image() throws Exception {
    // Three replies for three posts means one fetch each; the 404 falls back to text style with no
    // large icon.
    q(4); q(6); q(-4);
    for (String id : new String[] {"a", "b"}) {
      var n = show(id, "T", "B", null, u, null);
      assertEquals(T + "PictureStyle true", x(n, E) + " " + (n.getLargeIcon() != null));
    }
    var n = show("c", "T", "B", null, u, null);
    assertEquals(T + "TextStyle null", x(n, E) + " " + n.getLargeIcon());
  }
  @Test public void channels() {
    // The existing default channel keeps its name and importance 3. An unknown sound gets a
    // high-importance (4) channel with the system default sound. TreeSet sorting fixes the order
    // of the expected string.
    nm.createNotificationChannel(new NotificationChannel("ialert_default", "X", 3));
    h.createSoundChannels();
    h.ensureChannel("ialert_sound_nope");
    java.util.Set<String> s = new java.util.TreeSet<>();
    for (NotificationChannel c : nm.getNotificationChannels()) s.add(c.getName() + " " + c.getImportance() + " " + c.getSound());
    String d = " content://settings/system/notification_sound";
    assertEquals("[Silent notifications 2 null, Sound: chime 4 " + SND + ", Sound: nope 4" + d + ", X 3" + d + "]", s.toString());
  }
  @Test public void iconAndSound() {
    var b = new android.os.Bundle();
    // The bundle is changed after it is installed, so getNotificationIcon must reread the metadata
    // on each call. The SDK's own key beats Firebase's key, and ic_dialog_info is the last
    // fallback.
    shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData = b;
    b.putInt("com.google.firebase.messaging.default_notification_icon", 8);
    assertEquals(8, h.getNotificationIcon());
    b.putInt("ir.selrovia.sdk.notification_icon", 7);
    assertEquals(7, h.getNotificationIcon());
    b.clear();
    assertEquals(android.R.drawable.ic_dialog_info, h.getNotificationIcon());
    assertEquals(SND, h.getSoundUri("Chime.wav").toString());
    assertNull(h.getSoundUri("nope"));
  }
  @Test public void downloadBitmap() {
    q(4); q(6); q(-4);
    // A 404 gives null even though its body is a valid PNG.
    assertEquals("4 6 null", NotificationHelper.downloadBitmap(u).getWidth() + " " + NotificationHelper.downloadBitmap(u).getWidth() + " " + NotificationHelper.downloadBitmap(u));
  }
}
