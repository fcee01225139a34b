package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public final class BundleHelper {
    private BundleHelper() {
    }

    /** The "selectedItems" list, read with the typed getter of API 33. */
    public static ArrayList getSelectedItems(Bundle extras) {
        return extras.getParcelableArrayList("selectedItems", Parcelable.class);
    }
}
