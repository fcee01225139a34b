package unnamed;

import android.view.ViewTreeObserver;

/** Whether the first frame may be drawn, and the listener that holds it back until then. */
public final class DrawState {
    public volatile boolean drawReady;
    public ViewTreeObserver.OnPreDrawListener pending;
}
