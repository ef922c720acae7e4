package auth.signin;

import android.os.RemoteException;

/**
 * The remote sign-in service, reached through SignInServiceProxy.
 */
public interface SignInService {
    void signIn(SignInOptions options, SignInRequest request) throws RemoteException;
}
