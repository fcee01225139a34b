package unnamed;

import java.util.Objects;

public final class ObjectHelper {
    private ObjectHelper() {
    }

    public static int hash(Object value) {
        return Objects.hashCode(value);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
