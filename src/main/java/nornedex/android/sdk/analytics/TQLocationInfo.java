/*
 * Listens for location on the GPS and network providers through one shared listener and passes
 * every fix to TQGeotrigger, which keeps it only while its service is running. Updates are limited
 * to one per 60 s and 50 m of movement. stopUpdatingLocation detaches the listener from every
 * provider in one call.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQGeotrigger;

/**
 * The SDK's location source: listens to the device's GPS and network providers and hands each
 * fix to the geotrigger service.
 */
public class TQLocationInfo implements LocationListener {

    /**
     * Both providers feed the same listener, so a fix from either one takes the same path.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 50;

    private static TQLocationInfo sShared;

    public static TQLocationInfo shared() {
        if (sShared == null) {
            sShared = new TQLocationInfo();
        }
        return sShared;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) TQ.shared().getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether any of the providers is switched on.
     */
    public boolean isLocationEnabled() {
        for (String provider : PROVIDERS) {
            // Returns at the first provider that is on, so when GPS is on the network provider is
            // never queried.
            if (getLocationManager().isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers hold ACCESS_FINE_LOCATION. Asking again with this same listener replaces the
     * earlier request.
     */
    public void startRetrievingLocation() {
        for (String provider : PROVIDERS) {
            // A provider that is off at this moment gets no request, and onProviderEnabled is
            // empty, so only a later call to this method picks it up.
            if (getLocationManager().isProviderEnabled(provider)) {
                getLocationManager().requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        }
    }

    public void stopUpdatingLocation() {
        getLocationManager().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        TQGeotrigger.shared().onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
