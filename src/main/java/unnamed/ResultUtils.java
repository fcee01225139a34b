/*
 * Static helpers: one rethrows a failure carried by a ParseFailure result, and the other turns a
 * sound name into a raw resource name.
 */
package unnamed;

import java.util.Locale;

public final class ResultUtils {
    private ResultUtils() {
    }

    /** Rethrows the failure a step was resumed with. */
    public static void throwOnFailure(Object result) {
        // Any result that is not a ParseFailure passes without effect.
        if (result instanceof ParseFailure) {
            Throwable failure = ((ParseFailure) result).exception;
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            // Errors and runtime exceptions are thrown unchanged, and checked throwables are
            // wrapped in RuntimeException because the method declares none.
            throw failure instanceof RuntimeException ? (RuntimeException) failure : new RuntimeException(failure);
        }
    }

    /** A sound's name as a raw resource name: lower case, no extension, other signs as "_". */
    public static String toResourceName(String sound) {
        String name = sound.trim().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so ".wav" becomes "_wav", while "Alarm.MP3" becomes
        // "alarm".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name.replaceAll("[^a-z0-9_]", "_");
    }
}
