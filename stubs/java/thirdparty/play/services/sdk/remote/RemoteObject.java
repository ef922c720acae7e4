package thirdparty.play.services.sdk.remote;

/**
 * Stand-in for the Play services SDK's RemoteObject (that SDK is not served here): the type of a
 * result that a remote service hands back.
 */
public interface RemoteObject {}
