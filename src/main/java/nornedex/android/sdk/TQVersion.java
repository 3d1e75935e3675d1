package nornedex.android.sdk;

/**
 * TQVersion class.
 *
 * Contain the version code for analytics SDK
 *
 */
public class TQVersion {
    /**
     * Sent as sdk_version in every update-device request.
     */
    public static final String Version = "3.0.8";
}
