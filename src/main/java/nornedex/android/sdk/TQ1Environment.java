package nornedex.android.sdk;

/**
 * The backend environment that TQ.init resolves to a host.
 */
public enum TQ1Environment {
    /**
     * DEVELOPMENT resolves to the staging host, as TQTest checks.
     */
    DEVELOPMENT, QA, STAGING, PRODUCTION
}
