/*
 * Static writers for the safe-parcel layout. beginObjectHeader and finishObjectHeader must be
 * called as a pair around a field's data, so that the size can be written in after the data, as
 * writeString does.
 */
package unnamed;

import android.os.Parcel;

/**
 * Writes the safe-parcel layout: each field is a header int, its id in the low 16 bits and its
 * size in the high 16 bits; a size of 0xFFFF means the size follows as an int.
 */
public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    public static void writeHeader(Parcel parcel, int id, int size) {
        // Sizes of 0xFFFF or more don't fit in 16 bits, so they go in a second int; id 2 with size
        // 8 writes the single int 0x00080002.
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    /** Writes a header with room for the size, and returns where the field's data starts. */
    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        // Placeholder for the size, which finishObjectHeader later overwrites.
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // Seeks back to the size int just before start, writes the byte count, and then returns to
        // end so that later writes append.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeString(Parcel parcel, int id, String value) {
        // A null string writes no field at all, not even a header.
        if (value != null) {
            int start = beginObjectHeader(parcel, id);
            parcel.writeString(value);
            finishObjectHeader(parcel, start);
        }
    }
}
