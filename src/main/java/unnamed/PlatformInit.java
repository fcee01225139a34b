package unnamed;

/** The platform's one instance; reading it initializes the platform classes. */
public final class PlatformInit {
    public static final PlatformInit INSTANCE = new PlatformInit();

    private PlatformInit() {
    }
}
