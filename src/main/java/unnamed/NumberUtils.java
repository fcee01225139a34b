package unnamed;

import java.util.regex.Pattern;

public final class NumberUtils {
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private NumberUtils() {
    }

    /** A plain decimal number, such as "0.75", "-3" or "1e-2"; no NaN, Infinity or spaces. */
    public static boolean isDecimal(String s) {
        return DECIMAL.matcher(s).matches();
    }
}
