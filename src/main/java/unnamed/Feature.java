/*
 * Parcelable pair of a feature name and a version, where the stored version -1 resolves to
 * defaultVersion. Equality, hashing, toString and the version field written to the parcel all use
 * the resolved version rather than the raw field.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class Feature extends SafeParcelBase {
    public final String name;
    public final int defaultVersion;
    public final long version;

    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator(28);

    /**
     * The no-argument form is CLIENT_TELEMETRY at version 1, with defaultVersion -1 unused because
     * the version is not -1.
     */
    public Feature() {
        this.name = "CLIENT_TELEMETRY";
        this.version = 1L;
        this.defaultVersion = -1;
    }

    public Feature(long version, String name, int defaultVersion) {
        this.name = name;
        this.defaultVersion = defaultVersion;
        this.version = version;
    }

    // A version of -1 falls back to the default version
    public final long getVersion() {
        long value = this.version;
        return value == -1L ? (long) this.defaultVersion : value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Feature) {
            Feature other = (Feature) obj;
            String otherName = other.name;
            String ownName = this.name;
            // Names are compared null-safely. For example, ("x", version -1, default 3) equals
            // ("x", version 3, default 0) because both resolve to 3.
            if ((ownName != null && ownName.equals(otherName) || ownName == null && otherName == null) && this.getVersion() == other.getVersion()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same name and resolved version that equals compares, so equal features hash
        // alike.
        Object[] values = new Object[]{this.name, this.getVersion()};
        return Arrays.hashCode(values);
    }

    @Override
    public final String toString() {
        ToStringHelper helper = new ToStringHelper(this);

        helper.add(this.name, "name");
        helper.add(this.getVersion(), "version");
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields go out under ids 1 to 3: the name, the raw defaultVersion as 4 bytes, and the
        // resolved version as 8 bytes.
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeString(parcel, 1, this.name);
        SafeParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.defaultVersion);
        long currentVersion = this.getVersion();
        SafeParcelWriter.writeHeader(parcel, 3, 8);
        parcel.writeLong(currentVersion);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
