package unnamed;

import kotlin.text.StringsKt;

public final class LongUtils {
    private LongUtils() {
    }

    public static Long parseLongOrNull(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
