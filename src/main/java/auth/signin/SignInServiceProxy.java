package auth.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import thirdparty.play.services.sdk.ipc.proxy.BaseProxy;
import thirdparty.play.services.sdk.ipc.proxy.ParcelWriter;

public final class SignInServiceProxy extends BaseProxy implements SignInService {
    SignInServiceProxy(IBinder binder) { super(binder, "com.google.android.gms.signin.internal.ISignInService"); }

    @Override
    public final void signIn(SignInOptions options, SignInRequest request) throws RemoteException {
        // Parcel contents are positional, so options must be written before the request; swapping
        // them changes what the receiving side reads.
        Parcel parcelable = obtainParcel();
        ParcelWriter.write(parcelable, options);
        ParcelWriter.write(parcelable, request);
        transact(12, parcelable);
    }
}
