package unnamed;

public final class StringHelper {
    private StringHelper() {
    }

    public static String concat(String s, int n) {
        return s + n;
    }
}
