/*
 * Overrides four callbacks of SignInCallbackBase with empty final bodies, so connection results,
 * statuses, sign-ins and failures it receives do nothing.
 */
package auth.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

/**
 * Subclasses cannot change these callbacks.
 */
public class SignInCallbacks extends SignInCallbackBase {

    @Override
    public final void onResult(ConnectionResult result, SignInResponse state) {}

    @Override
    public final void onStatus(Status status) {}

    @Override
    public final void onSignedIn(Status status, GoogleSignInAccount account) {}

    @Override
    public final void onFailure(Status status) {}
}
