/*
 * Tests of the smaller library classes, each exercised on its own under Robolectric. run lets Java
 * call a Kotlin suspend function by invoking it inside runBlocking with the blocking coroutine's
 * continuation, and runBlocking's result is whatever the block returns.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.*;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.*;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.regex.PatternSyntaxException;
import javax.net.ssl.*;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    Context ctx;

    @Before public void setUp() { ctx = RuntimeEnvironment.getApplication(); }

    static Object run(Function1<kotlin.coroutines.Continuation<Object>, Object> b) throws Exception {
        // Raw cast, because runBlocking hands the block a continuation of an unchecked type.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> b.invoke((kotlin.coroutines.Continuation) c));
    }

    @Test public void alpn() throws Exception {
        AlpnSocketAdapter a = new AlpnSocketAdapter();
        String vm = System.getProperty("java.vm.name");
        // Off Dalvik the adapter reports unsupported; the test switches java.vm.name to Dalvik and
        // restores the old value in finally, so later tests see the real VM.
        assertFalse(a.isSupported());
        System.setProperty("java.vm.name", "Dalvik");
        try { assertTrue(a.isSupported()); } finally { System.setProperty("java.vm.name", vm); }
        SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        // A plain JDK socket doesn't match, so no protocol is selected and configuring TLS
        // extensions fails with an IOException.
        assertFalse(a.matchesSocket(s));
        assertNull(a.getSelectedProtocol(s));
        IOException e = assertThrows(IOException.class, () -> a.configureTlsExtensions(s, "h", List.of()));
        assertEquals("Android internal error", e.getMessage());
    }

    @Test public void firstNonDefaultState() throws Exception {
        List<StateValue> got = new ArrayList<>();
        // Java implements the suspend push through its form that takes a continuation, and the
        // list's boolean becomes the return value.
        StateSink sink = (v, c) -> got.add(v);
        StateValue x = new StateValue() {};
        for (StateValue[] in : new StateValue[][] {{DefaultState.INSTANCE, x}, {DefaultState.INSTANCE}})
            run(c -> ArgFilterContinuationKt.getFirstNonDefaultState().invoke(sink, in, c));
        assertEquals(List.of(x, DefaultState.INSTANCE), got);
    }

    @Test public void base64Alphabet() {
        // The standard Base64 table starts with A at index 0 and ends with / at 63.
        byte[] b = Base64Alphabets.standardAlphabet;
        assertEquals('A', b[0]);
        assertEquals('/', b[63]);
    }

    @Test public void compatibilityException() {
        Parcel p = Parcel.obtain();
        p.writeInt(1);
        Throwable t = new Throwable();
        assertEquals("Requires API level 29", new CompatibilityException(29).getMessage());
        // The message appends the parcel's position and size, and after one int both are 4.
        assertEquals("Bad Parcel: pos=4 size=4", new CompatibilityException("Bad", p).getMessage());
        assertSame(t, new CompatibilityException("m", t).getCause());
    }

    @Test public void continuationState() {
        Object[] got = new Object[1];
        // The step function returns the stored result plus "!", which the callback receives;
        // afterwards stateFlags is negative, and a throwing step hands over a ParseFailure
        // instead.
        ContinuationState s = new ContinuationState((i, c) -> ((ContinuationState) c).result + "!", r -> got[0] = r);
        s.resumeWith("a");
        assertEquals("a!", got[0]);
        assertTrue(s.stateFlags < 0);
        new ContinuationState((i, c) -> { throw new IllegalStateException(); }, r -> got[0] = r).resumeWith(1);
        assertTrue(got[0] instanceof ParseFailure);
    }

    @Test public void contrastListener() {
        io.flutter.view.b o = new io.flutter.view.b();
        ContrastObserver l = new ContrastListener(o);
        // A positive and a negative value are both expected to be forwarded, so the count reaches
        // 2.
        l.onContrastChanged(0.5f);
        l.onContrastChanged(-1f);
        assertEquals(2, o.contrastChanges);
    }

    @Test public void feature() {
        // A first argument of -1 takes the third as the version: Feature(-1, "n", 3) equals
        // Feature(3, "n", 0), hashes the same and prints version=3.
        Feature f = new Feature(-1, "n", 3);
        assertEquals(new Feature(3, "n", 0), f);
        assertEquals(new Feature(3, "n", 0).hashCode(), f.hashCode());
        assertNotEquals(new Feature(4, "n", 3), f);
        assertEquals("Feature{name=n, version=3}", f.toString());
        Parcel p = Parcel.obtain();
        f.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(f, Feature.CREATOR.createFromParcel(p));
        // Starting 4 bytes into the parcel misaligns the read, which is expected to throw
        // CompatibilityException.
        p.setDataPosition(4);
        assertThrows(CompatibilityException.class, () -> Feature.CREATOR.createFromParcel(p));
    }

    Object clean(SharedPreferences sp, Set<String> k) throws Exception {
        // Wraps the preferences in an already-initialized Lazy inside a migration named "m".
        return run(c -> MigrationCleanupContinuationKt.cleanupIfComplete(new PreferencesMigration(LazyKt.lazyOf(sp), k, ctx, "m"), c));
    }

    @Test public void cleanupIfComplete() throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences("m", 0);
        sp.edit().putInt("a", 1).putInt("b", 2).commit();
        Set<String> keys = new HashSet<>(List.of("a"));
        // With keys {a}, only a is removed from the file and the key set is emptied.
        clean(sp, keys);
        assertEquals(Set.of("b"), sp.getAll().keySet());
        assertTrue(keys.isEmpty());
        // null means every key, so the file is emptied and then deleted.
        clean(sp, null);
        assertTrue(sp.getAll().isEmpty());
        assertFalse(ctx.getSharedPreferencesPath("m").exists());
        // A proxy that stands for both SharedPreferences and its Editor: commit returns false and
        // every other call returns the proxy, so edit chains end in a failed commit.
        SharedPreferences bad = (SharedPreferences) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SharedPreferences.class, SharedPreferences.Editor.class}, (o, m, a) -> m.getName().equals("commit") ? false : o);
        keys.add("a");
        IOException e = assertThrows(IOException.class, () -> clean(bad, keys));
        assertEquals("Unable to delete migrated keys from SharedPreferences.", e.getMessage());
        // When the commit fails, the IOException is thrown and the key set is left as it was.
        assertEquals(Set.of("a"), keys);
        // runRequest returns what its block returns.
        assertEquals("x", run(c -> MigrationCleanupContinuationKt.runRequest(d -> "x", c)));
    }

    @Test public void platformAdapter() {
        // Under Robolectric's SDK level, the modern implementation is expected to be chosen.
        assertTrue(PlatformAdapter.platformImpl instanceof ModernPlatformImpl);
    }

    @Test public void proxyRetention() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The callback stores its own boolean under proxy_retention in the default preferences,
        // whatever result it is given.
        new ProxyRetentionCallback(ctx, true).onResult(null);
        assertTrue(sp.getBoolean("proxy_retention", false));
        new ProxyRetentionCallback(ctx, false).onResult("r");
        assertFalse(sp.getBoolean("proxy_retention", true));
    }

    @Test public void regexWrapper() {
        // toString gives back the pattern source, and an invalid pattern throws in the
        // constructor.
        assertEquals("a+", new RegexWrapper("a+").toString());
        assertTrue(new RegexWrapper("[bc]").pattern.matcher("c").matches());
        assertThrows(PatternSyntaxException.class, () -> new RegexWrapper("("));
    }

    @Test public void selfRemovingPreDraw() {
        DrawState d = new DrawState();
        ViewTreeObserver o = new View(ctx).getViewTreeObserver();
        // The supplier returns the observer the listener was added to, so the listener can remove
        // itself from it.
        SelfRemovingPreDrawListener l = new SelfRemovingPreDrawListener(d, () -> o);
        d.pending = l;
        o.addOnPreDrawListener(l);
        // Holds the draw by returning false until drawReady; then it returns true and clears
        // pending.
        assertFalse(l.onPreDraw());
        d.drawReady = true;
        assertTrue(l.onPreDraw());
        assertNull(d.pending);
        d.drawReady = false;
        assertFalse(o.dispatchOnPreDraw());
    }

    /**
     * Builds a track with every field fixed except the frame rate.
     */
    static VideoTrackData v(Double rate) { return new VideoTrackData(1, 2, "l", true, 3L, 4L, 5L, rate, "c"); }

    @Test public void videoTrackData() {
        assertEquals(v(null), v(null));
        assertEquals(v(1.0).hashCode(), v(1.0).hashCode());
        assertNotEquals(v(1.0), v(2.0));
        assertNotEquals(v(1.0), null);
        // toString prints the class name and every field in constructor order, including a null
        // frame rate.
        assertEquals("ExoPlayerVideoTrackData(groupIndex=1, trackIndex=2, label=l, isSelected=true, bitrate=3, width=4, height=5, frameRate=null, codec=c)", v(null).toString());
    }

    @Test public void wrappedTimeline() {
        PlaybackSource s = new PlaybackSource();
        // getDurationUs follows the source's current duration on each call, so changing durationUs
        // from 5 to 7 shows through.
        WrappedTimeline t = new WrappedTimeline(s, () -> 9);
        s.durationUs = 5;
        assertEquals(5, t.getDurationUs());
        s.durationUs = 7;
        assertEquals(7, t.getDurationUs());
    }
}
