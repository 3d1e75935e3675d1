package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play Services being installed on Robolectric's device, which has none: turned on
 * with @Config(shadows = ShadowGooglePlayServicesUtilLight.class), every check answers SUCCESS.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Ignores minApkVersion, which the real check compares against.
        return ConnectionResult.SUCCESS;
    }
}
