/*
 * Tests push handling against the local server, with Play Services shadowed as available. It
 * covers registration and token upload, reuse of a stored registration id, and registering again
 * after an app version change. It also covers storing a received push and passing it to the app's
 * handler, and the rule that each push status is sent only once. AsyncTasks run on the calling
 * thread, and receive walks a push through the manifest's receiver and the service it starts.
 */
package nornedex.android.sdk.push;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ShadowGooglePlayServicesUtilLight;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import nornedex.android.sdk.BackendTest;
import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQAnalytics;

@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class TQPushTest extends BackendTest {

    private SharedPreferences prefs;

    @Before
    public void runAsyncTasksInPlace() {
        // Any AsyncTask the SDK starts now finishes within the call that started it, before the
        // test waits for its request.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same "tq" file TQDeviceInfo uses; these tests read and write registrationId and
        // appVersion in it.
        prefs = activity.getSharedPreferences("tq", Context.MODE_PRIVATE);
    }

    @Test
    public void startRegistersOnceAndSendsTheToken() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        TQ.shared().start();
        JsonObject body = body(next("devices/device-token"));
        // The test expects the token to be the package name and the sender id joined by a colon.
        String token = activity.getPackageName() + ":SENDER";
        assertEquals(token, body.get("device_token").getAsString());
        assertEquals("Android", body.get("platform").getAsString());
        assertEquals(TQ.shared().getUdid(), body.get("device_id").getAsString());
        assertEquals(token, TQPush.getDeviceToken());
        assertEquals(token, prefs.getString("registrationId", null));

        // A stored id must be sent as it is, without registering again.
        prefs.edit().putString("registrationId", "stored").apply();
        new TQPush(activity, "SENDER").registerIfNeeded();
        assertEquals("stored", body(next("devices/device-token")).get("device_token").getAsString());

        // Raising the stored appVersion must make registerIfNeeded register again and send the new
        // token instead of "stored".
        prefs.edit().putInt("appVersion", prefs.getInt("appVersion", 0) + 1).apply();
        new TQPush(activity, "SENDER").registerIfNeeded();
        assertEquals(token, body(next("devices/device-token")).get("device_token").getAsString());
    }

    @Test
    public void aFailedRegistrationStoresAndSendsNothing() throws Exception {
        new TQPush(activity, "").registerIfNeeded();
        // Idling lets any posted callback from the registration run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sentBeforeMarker().toString().contains("device-token"));
        assertFalse(prefs.contains("registrationId"));
    }

    @Test
    public void aReceivedPushIsStoredAndHandedToTheApp() {
        final List<Bundle> handled = new ArrayList<Bundle>();
        TQPush.setPushHandler(new TQPushHandler() {
            @Override
            public void handleNotification(Context context, Bundle bundle) {
                handled.add(bundle);
            }
        });
        try {
            receive("p1");
            assertEquals("Hello", handled.get(0).getString("message"));
            assertNotNull(new TQInbox(activity).getInboxMessage("p1"));
        } finally {
            // The handler is static and outlives the test, so it is cleared even when an assertion
            // fails.
            TQPush.setPushHandler(null);
        }
        // With no handler set, the push must still be stored.
        receive("p2");
        assertNotNull(new TQInbox(activity).getInboxMessage("p2"));
    }

    @Test
    public void eachPushStatusIsSentOncePerStoredMessage() throws Exception {
        receive("p1");
        Intent opened = new Intent().putExtra("fromPush", true).putExtra("pid", "p1");
        TQAnalytics.shared().openedPushStatus(opened, activity);
        JsonObject body = body(next("push/update-push-status"));
        assertEquals("p1", body.get("push_id").getAsString());
        assertEquals("open", body.get("status").getAsString());
        // action is sent as the string "false" for an open and "true" for a chosen action.
        assertEquals("false", body.get("action").getAsString());

        TQAnalytics.shared().sendActionChosen("p1", "Later", activity);
        body = body(next("push/update-push-status"));
        assertEquals("Later", body.get("status").getAsString());
        assertEquals("true", body.get("action").getAsString());

        // A second open of p1 must not be sent again, and an intent without fromPush must be
        // ignored.
        TQAnalytics.shared().openedPushStatus(opened, activity);
        TQAnalytics.shared().openedPushStatus(new Intent().putExtra("pid", "p1"), activity);
        // An unknown pid, a null pid and a null status must send nothing either.
        TQAnalytics.shared().updateStatus("unknown", "open", activity);
        TQAnalytics.shared().updateStatus(null, "open", activity);
        TQAnalytics.shared().updateStatus("p1", null, activity);
        assertFalse(sentBeforeMarker().toString().contains("update-push-status"));
    }

    /**
     * Delivers a push as the device does, to the manifest's receiver, then runs the service that it
     * started.
     */
    private void receive(String pid) {
        activity.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("pid", pid).putExtra("message", "Hello"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service; the component checks confirm it started this
        // package's TQIntentService.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
        assertEquals(TQIntentService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent directly runs it on this thread, so the push is stored and
        // handled before receive returns.
        Robolectric.buildService(TQIntentService.class, started).create().get().onHandleIntent(started);
    }
}
