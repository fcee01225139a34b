package unnamed;

/** What is known at boot: the API level, or null where it can't be read (off Android). */
public final class BootSymbols {
    public static final Integer apiLevel = readApiLevel();

    private BootSymbols() {
    }

    private static Integer readApiLevel() {
        try {
            return Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
