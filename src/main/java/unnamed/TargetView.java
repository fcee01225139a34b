/*
 * Gives access to a view's ViewTreeObserver only, which is where pre-draw listeners attach.
 */
package unnamed;

import android.view.ViewTreeObserver;

/** A view whose drawing can be held back. */
public interface TargetView {
    ViewTreeObserver getViewTreeObserver();
}
