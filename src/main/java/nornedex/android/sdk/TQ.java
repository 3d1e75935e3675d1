/*
 * Holds the SDK's process-wide setup and switches its services on and off. init stores the app
 * key, sender id, platform, device id and the host for the chosen environment in static fields
 * that the getters read. setActivity supplies the context that start needs; start then begins
 * analytics and, only when fine location is granted, location updates, push registration and the
 * geotrigger service. stop reverses the analytics and location parts, and the mStarted flag keeps
 * start and stop from running twice in a row.
 */
package nornedex.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.OpenUDID.OpenUDID_manager;

import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.push.TQPush;

public class TQ {

    /**
     * Created on the first shared() call and reused by every later call.
     */
    private static TQ sShared;

    /**
     * Static, so these values are shared by every TQ and stay null until an init call passes all
     * its null checks.
     */
    private static String sAppKey;
    private static String sAppHost;
    private static String sPlatform;
    private static String sUdid;
    private static String sSenderId;

    /**
     * Also what getContext returns, so it is null until setActivity gets a non-null activity.
     */
    private Activity mActivity;
    private boolean mStarted;

    /**
     * Request code given to the Play Services error dialog, which lets the activity spot that
     * dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final String TAG = TQ.class.getSimpleName();

    TQ () {
        setStarted(false);
        setActivity(null);
    }

    public static TQ shared () {
        if (sShared == null) {
            sShared = new TQ();
        }
        return sShared;
    }

    public String getAppKey () {
        return sAppKey;
    }

    public String getAppHost() {
        return sAppHost;
    }

    public String getUdid () {
        return sUdid;
    }

    public String getPlatform () {
        return sPlatform;
    }

    public Context getContext () {
        return mActivity;
    }

    public void init (String appKey, String senderId) {

        init(appKey, senderId, TQ1Environment.PRODUCTION);

    }

    /**
     * The checks run in the order appHost, appKey, senderId; the first null one is logged and init
     * returns without changing any stored value.
     */
    public void init (String appKey, String senderId, TQ1Environment appHost) {

        if (appHost == null) {
            Log.e(TAG, "TQ not initiated. Missing appHost parameter.");
            return;
        }

        if (appKey == null) {
            Log.e(TAG, "TQ not initiated. Missing appKey parameter.");
            return;
        }

        if (senderId == null) {
            Log.e(TAG, "TQ not initiated. Missing senderId parameter.");
            return;
        }

        // DEVELOPMENT, QA and STAGING all map to the same staging host; only PRODUCTION gets the
        // production host.
        switch (appHost) {
            case DEVELOPMENT:
                // Use staging serve for development.
                sAppHost = "https://staging.service.example";
                break;
            case QA:
                sAppHost = "https://staging.service.example";
                break;
            case STAGING:
                sAppHost = "https://staging.service.example";
                break;
            case PRODUCTION:
                sAppHost = "https://prod.service.example";
                break;
        }
        // The tq.host system property, when set, points every environment at that host instead.
        sAppHost = System.getProperty("tq.host", sAppHost);

        sAppKey = appKey;
        sPlatform = "android";
        sSenderId = senderId;
        sUdid = TQDeviceInfo.getUDID();
    }

    public void setActivity(final Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            // Syncs OpenUDID with the new activity.
            OpenUDID_manager.sync(mActivity);
        }
    }

    public boolean hasActivity() {
        return (mActivity != null);
    }

    public void start () {

        // Returns early without an activity, because every step below needs it as a context, and
        // when already started, so the services are not started twice.
        if (!hasActivity() || isStarted()) {
            return;
        }

        // The flag is set before any work, so a start made while location is denied still counts;
        // services come up only after stop and then start again.
        setStarted(true);

        TQAnalytics.shared().start();
        int permissionCheckResult = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        if( permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            if (TQLocationInfo.shared().isLocationEnabled()) {
                TQLocationInfo.shared().startRetrievingLocation();
            }

            // Push registration and the geotrigger both depend on Play Services, so neither runs
            // when it is missing.
            if (isGooglePlayServicesAvailable(mActivity)) {
                TQPush gcmManager = new TQPush(mActivity, sSenderId);

                gcmManager.registerIfNeeded();

                // Needs the stored location-enabled setting as well as the runtime permission
                // checked above.
                if (TQDeviceInfo.isLocationEnabled(this.getContext())) {
                    TQGeotrigger.shared().startGeotriggerService();
                }
            }
        }else {
            Log.w("TQ1SDK", "Location is not authorized by user, will not start location services for TQ1");
        }
    }

    public void stop() {
        if(!isStarted()) {
            return;
        }

        setStarted(false);

        TQAnalytics.shared().stop();

        if (TQLocationInfo.shared().isLocationEnabled()) {
            TQLocationInfo.shared().stopUpdatingLocation();
        }
    }

    public void setStarted(boolean isStarted) {
        mStarted = isStarted;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Returns false on any result other than SUCCESS. If the user can fix the problem, it shows
     * the error dialog; otherwise it only logs.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                GooglePlayServicesUtil.getErrorDialog(result, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the setting and starts or stops the geotrigger right away, whether or not start has
     * run.
     */
    public void setTrackingState(Activity activity, boolean isEnabled) {
        TQDeviceInfo.setLocationEnabled(activity, isEnabled);

        if (isEnabled) {
            TQGeotrigger.shared().startGeotriggerService();
        }
        else {
            TQGeotrigger.shared().stopGeotriggerService();
        }
    }

    public boolean isLocationAuthorized(Activity activity){
        return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public void askForLocationPermission(Activity activity) {
        // Request code 0; the user's answer arrives in the activity's permission callback, and
        // isLocationAuthorized can check it afterwards.
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},0);

    }

}
