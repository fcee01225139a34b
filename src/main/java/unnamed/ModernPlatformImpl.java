package unnamed;

/** The implementation from API level 34 on. */
public final class ModernPlatformImpl implements PlatformImpl {
}
