/*
 * Shows how an app drives the SDK from one activity. onCreate calls TQ's init with the development
 * environment and asks for location permission when it is missing. It then installs a push handler
 * that posts a notification, reports a push open from the launch intent and records a screen
 * event. onStart and onStop call TQ's start and stop in step with the activity's visibility.
 * Tapping the notification reopens this activity with the push's pid, which the next onCreate
 * passes to openedPushStatus.
 */
package nornedex.example;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQ1Environment;
import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.push.TQPush;
import nornedex.android.sdk.push.TQPushHandler;

/**
 * The example app: one screen that uses the SDK as an app would.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TQ.shared().init("EXAMPLE_KEY", "123456789", TQ1Environment.DEVELOPMENT);
        TQ.shared().setActivity(this);
        if (!TQ.shared().isLocationAuthorized(this)) {
            TQ.shared().askForLocationPermission(this);
        }
        TQPush.setPushHandler(new TQPushHandler() {
            @Override
            public void handleNotification(Context context, Bundle bundle) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel that already exists does nothing, so doing it on every push
                // is harmless and makes sure the channel is there before notify uses it.
                manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
                // openedPushStatus reads these two extras when the tap relaunches the activity; an
                // intent without fromPush is not reported as an open.
                Intent open = new Intent(context, ExampleActivity.class)
                        .putExtra("fromPush", true)
                        .putExtra("pid", bundle.getString("pid"));
                // A fixed id of 1 means each new push replaces the notification left by the
                // previous one.
                manager.notify(1, new Notification.Builder(context, "push")
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentText(bundle.getString("message"))
                        .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                        .build());
            }
        });
        // On a normal launch the intent has no fromPush extra, so nothing is reported.
        TQAnalytics.shared().openedPushStatus(getIntent(), this);
        TQAnalytics.shared().recordEvent("screen_opened", Collections.singletonMap("screen", "main"), 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TQ.shared().start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TQ.shared().stop();
    }
}
