package nornedex.android.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.common.TQConnectionQueue;

/**
 * Registers the device for push with GCM and queues the token for delivery to the backend.
 */
public class TQPush {

    // Log tag name
    private static final String TAG = TQPush.class.getSimpleName();

    // Google Cloud Messaging
    private GoogleCloudMessaging gcm;

    // Google Cloud Messaging SenderId
    private String senderId;

    /**
     * Static, so the last token handed to the backend is visible to getDeviceToken without an
     * instance.
     */
    private static String sRegId;

    /**
     * The app's handler, given each received push by TQIntentService.
     */
    static TQPushHandler sPushHandler;

    // Shared Preferences tag names
    private static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    // Context
    private Context mContext;

    /**
    * Create new GCM client
    * @param context CallerActivity context
    * */
    public TQPush(Context context, String senderId)
    {
        // The application context is kept so an activity is not retained by this object or its
        // background tasks.
        this.mContext = context.getApplicationContext();
        this.senderId = senderId;
    }

    /**
     * Register the application with GCM and the 1TQ Api if necessary
     **/
    public void registerIfNeeded()
    {
            // Check regId in memory.
            String regId = getRegistrationId();

            // An empty id means either no stored registration or an app version change since it
            // was stored.
            if( regId.isEmpty() ) {
                this.registerInBackground();
            }
            else {
                // Calling run() instead of start() executes on the current thread; the work inside
                // only starts another task, so it does not block.
                new Thread(new Runnable() {
                    public void run() {
                        sendRegistrationIdToBackend(regId);
                    }
                }).run();
            }
    }

    /**
     * Store registration id into persistent memory
     * @param context Application context where we want to save the registrationId
     * @param regId Registration id
     */
    private void storeRegistrationId(Context context, String regId)
    {
        // The version is stored beside the id so getRegistrationId can discard ids from an older
        // build.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes asynchronously, but the in-memory preferences update at once, so
        // onPostExecute reads the new id.
        editor.apply();
    }

    public static String getDeviceToken()
    {
        return sRegId;
    }

    public static void setPushHandler(TQPushHandler pushHandler)
    {
        sPushHandler = pushHandler;
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not complete.
     */

    public String getRegistrationId()
    {
        final SharedPreferences prefs = getGcmPreferences(this.mContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // Check if app was updated; if so, it must clear the registration id
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(this.mContext);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id and app versionCode
     * in the application's shared preferences.
     */

    private void registerInBackground()
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // On success the message stays empty; the result is only passed to onPostExecute,
                // which ignores it.
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    String regId = gcm.register(senderId);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(mContext, regId);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d("Logger", "push_register&{\"success\":false}");
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Rereads preferences rather than using the registered id, so a failed
                // registration sends nothing.
                String regId = getRegistrationId();
                if( !regId.isEmpty() ){
                    sendRegistrationIdToBackend(regId);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Uses versionCode, so any new build, even with the same version name, invalidates the stored
     * id.
     */
    private static int getAppVersion(Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGcmPreferences(Context context)
    {
        return context.getSharedPreferences( "tq", Context.MODE_PRIVATE);
    }

    /**
     * Queues the registration id for delivery to the 1TQ Api, so the backend
     * can send push messages to this device.
     */

    private void sendRegistrationIdToBackend(final String regId)
    {
        // Assigned before the null check, so a null id also clears the token that getDeviceToken
        // returns.
        sRegId = regId;

        if( regId != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();
                    bodyMap.put("device_id", TQ.shared().getUdid());
                    bodyMap.put("device_token", regId);
                    bodyMap.put("platform", "Android");
                    // Unix time in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
                    bodyMap.put("timestamp", (long)(System.currentTimeMillis() / 1000.0));
                    TQConnectionQueue.shared().addToQueue("devices", "device-token", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(bodyMap));
                    Log.d("Logger", "push_register&{\"success\":true}");
                    return null;
                }
            }.execute(null, null, null);
        }
    }
}
