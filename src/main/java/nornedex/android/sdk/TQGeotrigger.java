package nornedex.android.sdk;

import android.location.Location;

/**
 * While on, queues each location fix as a geo event in TQAnalytics; while off, drops them.
 */
public class TQGeotrigger {

    private static TQGeotrigger sShared;

    /**
     * Starts false, so fixes are dropped until startGeotriggerService runs.
     */
    private boolean mRunning;

    public static TQGeotrigger shared() {
        if (sShared == null) {
            sShared = new TQGeotrigger();
        }
        return sShared;
    }

    public void startGeotriggerService() {
        mRunning = true;
    }

    public void stopGeotriggerService() {
        mRunning = false;
    }

    /**
     * Fixes that arrive while the service is off are lost, not held back.
     */
    public void onLocationChanged(Location location) {
        if (mRunning) {
            TQAnalytics.shared().addGeoEvent(location);
        }
    }
}
