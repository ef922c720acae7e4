/*
 * Sends sign-in calls across a binder: signIn writes both arguments into a parcel and passes it
 * with code 12 to zab.
 */
package auth.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa implements SignInService {
    SignInServiceProxy(IBinder binder) { super(binder, "com.google.android.gms.signin.internal.ISignInService"); }

    @Override
    public final void signIn(SignInOptions options, SignInRequest request) throws RemoteException {
        Parcel data = zaa();
        // Options go in before the request because a parcel is read back in the order it was
        // written.
        zac.zaa(data, options);
        zac.zaa(data, request);
        zab(12, data);
    }
}
