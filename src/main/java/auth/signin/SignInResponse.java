package auth.signin;

/**
 * The state handed to SignInCallbackBase.onResult.
 */
public class SignInResponse {}
