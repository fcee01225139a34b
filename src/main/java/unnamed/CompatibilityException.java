/*
 * Unchecked exception for API-level and Parcel failures. The int constructor builds a "Requires
 * API level N" message.
 */
package unnamed;

import android.os.Parcel;

public class CompatibilityException extends RuntimeException {
    public CompatibilityException(int level) {
        super("Requires API level " + level);
    }

    /**
     * The Parcel's read position and total size are appended, for example "Bad data Parcel: pos=8
     * size=16".
     */
    public CompatibilityException(String desc, Parcel p) {
        super(desc + " Parcel: pos=" + p.dataPosition() + " size=" + p.dataSize());
    }

    public CompatibilityException(String message, Throwable cause) {
        super(message, cause);
    }

    public CompatibilityException(String message) {
        super(message);
    }

    public CompatibilityException(Throwable cause) {
        super(cause);
    }

    public CompatibilityException() {
    }
}
