/*
 * Robolectric tests of FilePickerResultTask that feed it picker result intents over the fake
 * content provider P and check the single value it reports. run flattens each returned file map
 * into its name and size, plus '@' and the copied file's length when a path is present, so results
 * compare as short strings.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import java.io.*;
import android.provider.DocumentsContract;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FilePickerResultTaskTest {
  /**
   * The error strings the task reports, formatted as code: message, for a path that cannot be
   * resolved and for an intent with no usable result.
   */
  static final String UP = "unknown_path: Failed to retrieve path.", UA = "unknown_activity: Unknown activity error, please fill an issue.";
  Activity act = Robolectric.setupActivity(Activity.class);
  List<Object> r = new ArrayList<>();
  HashMap<String, Object> m = new HashMap<>();
  Uri a = u("a"), b = u("b"), x = u("x");
  public static class P extends ContentProvider {
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      // A path of /e throws with the URI's query as its message, to exercise error reporting.
      if (u.getPath().equals("/e")) throw new IllegalStateException(u.getQuery());
      var c = new MatrixCursor(p);
      // x gets an empty cursor so its lookup fails, and every other URI gets one row holding its
      // last path segment and size 3.
      if (!u.equals(u("x"))) c.addRow(new Object[] {u.getLastPathSegment(), 3});
      return c;
    }
    public String getType(Uri u) { return null; }
    public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
      // Writes the URI's path text into a cache file, so a copy's length equals the path's length:
      // "/a" gives 2 and "/z/a" gives 4.
      var f = new File(getContext().getCacheDir(), "src");
      try (var o = new FileOutputStream(f)) { o.write(u.getPath().getBytes()); } catch (IOException e) { throw new RuntimeException(e); }
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }
  static Uri u(String s) { return Uri.parse("content://p/" + s); }
  @Before public void up() { Robolectric.setupContentProvider(P.class, "p"); }
  /**
   * Tests show the empty map m yields no paths or, for dir, the tree URI, while null args make the
   * task copy files or resolve the directory path.
   */
  Object run(Intent i, HashMap args, String type) {
    r.clear();
    new FilePickerResultTask(i, new ResultCallback() {
      public void success(Object o) { r.add(o); }
      public void error(String c, String s) { r.add(c + ": " + s); }
    }, args, act, 0, type, null).invoke(null, null);
    assertEquals(1, r.size());
    var o = r.get(0);
    if (!(o instanceof List)) return o;
    String s = "";
    for (Object e : (List) o) {
      Object p = ((Map) e).get("path");
      // For example, name a, size 3 and a 2-byte copy give "a3@2 ".
      s += ((Map) e).get("name") + "" + ((Map) e).get("size") + (p == null ? " " : "@" + new File((String) p).length() + " ");
    }
    return s;
  }
  Object one(Uri d) { return run(new Intent().setData(d), m, ""); }
  @Test public void clipData() {
    var c = ClipData.newRawUri("", a);
    // x resolves to no row and is skipped among the other items, while a clip holding only x gives
    // the unknown_path error.
    c.addItem(new ClipData.Item(x));
    c.addItem(new ClipData.Item(b));
    var i = new Intent();
    i.setClipData(c);
    assertEquals("a3 b3 ", run(i, m, ""));
    c.addItem(new ClipData.Item(u("z/a")));
    // z/a also has the name a, but its 4-byte copy shows it is kept as a separate entry.
    assertEquals("a3@2 b3@2 a3@4 ", run(i, null, ""));
    i.setClipData(ClipData.newRawUri("", x));
    assertEquals(UP, run(i, m, ""));
  }
  @Test public void data() {
    assertEquals("a3 ", one(a));
    assertEquals("b3 ", one(b));
    assertEquals("a3@2 ", run(new Intent().setData(a), null, ""));
    assertEquals(UP, one(x));
  }
  @Test public void dir() {
    var t = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
    // With m the tree URI comes back as given, a primary external-storage tree maps to the storage
    // directory plus Music, and a tree from another authority fails.
    assertEquals(t.toString(), run(new Intent().setData(t), m, "dir"));
    assertEquals(android.os.Environment.getExternalStorageDirectory() + "/Music", run(new Intent().setData(t), null, "dir"));
    assertEquals("unknown_path: Failed to retrieve directory path.", run(new Intent().setData(DocumentsContract.buildTreeDocumentUri("p", "d")), null, "dir"));
  }
  @Test public void selectedItems() {
    // Items that are not URIs, such as this Intent, are expected to be skipped.
    var i = new Intent().putParcelableArrayListExtra("selectedItems", new ArrayList<Parcelable>(Arrays.asList(a, new Intent(), b)));
    assertEquals("a3 b3 ", run(i, m, ""));
    i.putParcelableArrayListExtra("selectedItems", new ArrayList<Parcelable>(Arrays.asList(x)));
    assertEquals(UP, run(i, m, ""));
  }
  @Test public void errors() {
    // A null intent and an intent without data, clips or items both give unknown_activity.
    assertEquals(UA, run(null, null, ""));
    assertEquals(UA, run(new Intent(), null, ""));
    // Provider exceptions come back as file_picker_error with their message, or Unknown error when
    // the message is null, as with u("e").
    assertEquals("file_picker_error: boom", one(u("e?boom")));
    assertEquals("file_picker_error: Unknown error", one(u("e")));
  }
  @Test public void persist() {
    // grant=lifetime persists read access for a, access=readWrite makes b's grant writable, and
    // autoPersist=false is expected to keep x out of the persisted list.
    m.put("grant", "lifetime");
    one(a);
    m.put("access", "readWrite");
    one(b);
    m.put("autoPersist", false);
    one(x);
    String s = "";
    for (UriPermission p : act.getContentResolver().getPersistedUriPermissions()) s += p.getUri() + " " + p.isWritePermission() + " ";
    assertEquals("content://p/a false content://p/b true ", s);
  }
}
