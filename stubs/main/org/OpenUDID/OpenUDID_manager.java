package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the OpenUDID library, which no registry serves: the members the SDK calls. sync
 * makes a per-device id once and keeps it in the app's preferences, so every later sync finds it.
 */
public class OpenUDID_manager {

    private static final String PREF_KEY = "openudid";

    private static String sOpenUDID;

    /**
     * Finishes before returning, unlike OpenUDID, which syncs in the background.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        sOpenUDID = prefs.getString(PREF_KEY, null);
        if (sOpenUDID == null) {
            sOpenUDID = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY, sOpenUDID).apply();
        }
    }

    public static boolean isInitialized() {
        return sOpenUDID != null;
    }

    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
