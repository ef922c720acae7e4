package auth.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

/**
 * The callbacks of a sign-in call; a subclass decides what each one does.
 */
public abstract class SignInCallbackBase {

    public abstract void onResult(ConnectionResult result, SignInResponse state);

    public abstract void onStatus(Status status);

    public abstract void onSignedIn(Status status, GoogleSignInAccount account);

    public abstract void onFailure(Status status);
}
