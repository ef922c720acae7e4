package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The options of a sign-in call, written into the parcel that SignInServiceProxy sends.
 */
public class SignInOptions implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
