/*
 * Drives ExampleActivity end to end on Robolectric. It delivers a push through the broadcast path
 * and waits for the handler's notification. It then relaunches the activity with the
 * notification's tap intent and polls the SDK's log until every route in SENT has been logged. One
 * 60 s deadline, set before the first wait, covers all the waiting that follows.
 */
package nornedex.example;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ShadowGooglePlayServicesUtilLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import nornedex.android.sdk.push.TQIntentService;

/**
 * Plays the host's part for the example app on Robolectric's device, with Play Services turned on:
 * the user grants location, one push arrives and its notification is tapped. It waits until the
 * SDK's queue has sent each request the app made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtilLight.class)
public class ExampleRun {

    /**
     * Checked in this order, each against the end of a logged message.
     */
    private static final String[] SENT = {"update-device", "events", "device-token", "update-push-status"};

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Granted only after setup, so the first onCreate and onStart ran without location
        // permission.
        shadowOf(app.get().getApplication()).grantPermissions(ACCESS_FINE_LOCATION);

        app.get().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("pid", "42").putExtra("message", "Hello from the example"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.get().getApplication()).getNextStartedService();
        // The receiver only starts the service, so the service is built and started here to get
        // the push handled.
        Robolectric.buildService(TQIntentService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 60000;
        while (shadowOf(notifications).getAllNotifications().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        // The saved intent is the one built in the push handler, carrying fromPush and pid.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Stopping the first activity mirrors a real tap: its onStop calls TQ.shared().stop()
        // before the second activity's onStart calls start again.
        app.pause().stop();
        Robolectric.buildActivity(ExampleActivity.class, tap).setup();

        for (String route : SENT) {
            while (!sent(route) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("not sent: " + route, sent(route));
        }
    }

    /**
     * True once a TQ1SDK message ends in a slash and the route, so "events" matches a message
     * ending ".../events" but not one ending ".../custom-events".
     */
    private static boolean sent(String route) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TQ1SDK")) {
            if (item.msg.endsWith("/" + route)) {
                return true;
            }
        }
        return false;
    }
}
