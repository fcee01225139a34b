/*
 * Chooses the platform implementation once, during class initialisation. A null API level selects
 * ModernPlatformImpl, and so does level 34 or above, while 33 selects the legacy one.
 */
package unnamed;

public abstract class PlatformAdapter {
    public static final PlatformImpl platformImpl;

    static {
        // Below API level 34 the legacy implementation is used.
        Integer apiLevel = BootSymbols.apiLevel;
        platformImpl = apiLevel != null && apiLevel.intValue() < 34 ? new LegacyPlatformImpl() : new ModernPlatformImpl();
    }

    public PlatformAdapter() {
    }

    public PlatformAdapter(int ignored) {
    }
}
