/*
 * Gathers device facts and two user switches for the update-device request. The switches are
 * stored as booleans in the "tq" preferences file, and each counts as on until it is set.
 * getSettings and getMetrics build new maps on every call. getUDID falls back to a placeholder
 * while OpenUDID is not ready.
 */
package nornedex.android.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import org.OpenUDID.OpenUDID_manager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device facts and the user's preferences, sent with update-device.
 */
public class TQDeviceInfo {

    // Same preferences file as TQPush.
    private static final String PREFS = "tq";
    /**
     * These key names are also the keys of the settings map, so the name stored is the name sent.
     */
    private static final String LOCATION_ENABLED = "location_enabled";
    private static final String PUSH_ENABLED = "push_enabled";

    /**
     * Until OpenUDID is synced, a placeholder that TQConnectionQueue replaces just before sending.
     */
    public static String getUDID() {
        return OpenUDID_manager.isInitialized() ? OpenUDID_manager.getOpenUDID() : "REPLACE_UDID";
    }

    public static void setLocationEnabled(Context context, boolean isEnabled) {
        // apply writes in the background, but reads through the same preferences see the new value
        // at once.
        getPreferences(context).edit().putBoolean(LOCATION_ENABLED, isEnabled).apply();
    }

    public static boolean isLocationEnabled(Context context) {
        // An unset switch reads as true, so a fresh install reports location as enabled.
        return getPreferences(context).getBoolean(LOCATION_ENABLED, true);
    }

    public static void setPushEnabled(Context context, boolean isEnabled) {
        getPreferences(context).edit().putBoolean(PUSH_ENABLED, isEnabled).apply();
    }

    public static Map<String, Object> getSettings(Context context) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(LOCATION_ENABLED, isLocationEnabled(context));
        settings.put(PUSH_ENABLED, getPreferences(context).getBoolean(PUSH_ENABLED, true));
        return settings;
    }

    public static Map<String, Object> getMetrics(Context context) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        Map<String, Object> metrics = new HashMap<String, Object>();
        metrics.put("os", "Android");
        metrics.put("os_version", Build.VERSION.RELEASE);
        metrics.put("device", Build.MODEL);
        // Width then height in pixels, for example "1080x1920".
        metrics.put("resolution", display.widthPixels + "x" + display.heightPixels);
        metrics.put("locale", Locale.getDefault().toString());
        try {
            // The app looks up its own package; if that lookup fails, the catch turns it into a
            // RuntimeException that escapes getMetrics.
            metrics.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
        return metrics;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
