package unnamed;

/** The implementation below API level 34. */
public final class LegacyPlatformImpl implements PlatformImpl {
}
