package thirdparty.play.services.sdk.ipc.proxy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play services SDK's ParcelWriter (that SDK is not served here).
 */
public final class ParcelWriter {
    private ParcelWriter() {}

    /**
     * Writes 0 for null, else 1 followed by the value.
     */
    public static void write(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
