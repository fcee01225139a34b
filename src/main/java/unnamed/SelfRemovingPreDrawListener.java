/*
 * Pre-draw listener that holds back drawing until the shared DrawState says drawReady. Once ready
 * with a pending value, it unregisters itself and clears pending.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class SelfRemovingPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final DrawState holder;
    public final TargetView view;

    public SelfRemovingPreDrawListener(DrawState holder, TargetView view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        if (this.holder.drawReady) {
            if (this.holder.pending != null) {
                this.view.getViewTreeObserver().removeOnPreDrawListener(this);
                this.holder.pending = null;
            }
        }
        // Returning false cancels the current draw pass, so frames are skipped until drawReady
        // becomes true.
        return this.holder.drawReady;
    }
}
