// Stand-in for the Flutter engine's accessibility bridge (the engine is not rebuilt here): l() is
// its reaction to a contrast change; here it only counts them.
package io.flutter.view;

public class b {
    public int contrastChanges;

    public void l() {
        contrastChanges++;
    }
}
