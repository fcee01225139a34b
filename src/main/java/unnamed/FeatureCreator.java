package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads back what a safe parcel's writeToParcel wrote; kind 28 is Feature. */
public final class FeatureCreator implements Parcelable.Creator<Feature> {
    public final int kind;

    public FeatureCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Feature createFromParcel(Parcel parcel) {
        if (kind != 28) {
            throw new IllegalStateException("Unknown parcel kind " + kind);
        }
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) {
            throw new CompatibilityException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int size = readSize(parcel, header);
        int end = parcel.dataPosition() + size;
        String name = null;
        int defaultVersion = 0;
        long version = -1L;
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            int fieldSize = readSize(parcel, field);
            int next = parcel.dataPosition() + fieldSize;
            switch (field & 0xFFFF) {
                case 1:
                    name = parcel.readString();
                    break;
                case 2:
                    defaultVersion = parcel.readInt();
                    break;
                case 3:
                    version = parcel.readLong();
                    break;
                default:
                    break;
            }
            parcel.setDataPosition(next);
        }
        if (parcel.dataPosition() != end) {
            throw new CompatibilityException("Overread allowed size end=" + end, parcel);
        }
        return new Feature(version, name, defaultVersion);
    }

    private static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    @Override
    public Feature[] newArray(int size) {
        return new Feature[size];
    }
}
