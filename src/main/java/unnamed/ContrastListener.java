/*
 * Forwards each system contrast change to its owner by calling the owner's l() method; the
 * contrast value itself is not used.
 */
package unnamed;

import android.app.UiModeManager;

public final class ContrastListener implements UiModeManager.ContrastChangeListener, ContrastObserver {
    public final io.flutter.view.b owner;

    public ContrastListener(io.flutter.view.b owner) {
        this.owner = owner;
    }

    @Override
    public final void onContrastChanged(float contrast) {
        owner.l();
    }
}
