/*
 * Base for safe-parcel Parcelables; describeContents always returns 0, so it reports no special
 * contents.
 */
package unnamed;

import android.os.Parcelable;

/** A Parcelable written in the safe-parcel layout (see SafeParcelWriter). */
public abstract class SafeParcelBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
