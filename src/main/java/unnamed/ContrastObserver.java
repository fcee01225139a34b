package unnamed;

public interface ContrastObserver {
    void onContrastChanged(float contrast);
}
