package nornedex.android.sdk.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles each push that TQBroadcastReceiver hands on: stores it in the inbox, gives its extras
 * to the app's TQPushHandler, then releases the receiver's wake lock.
 */
public class TQIntentService extends IntentService {

    public TQIntentService() {
        // The name labels the worker thread.
        super(TQIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String pid = extras.getString("pid");
            // A push without a pid still reaches the handler but is not stored.
            if (pid != null) {
                new TQInbox(this).addInboxMessage(pid, extras);
            }
            if (TQPush.sPushHandler != null) {
                TQPush.sPushHandler.handleNotification(this, extras);
            }
        }
        // Reached for an empty push too, so the receiver's wake lock is released in that case as
        // well.
        TQBroadcastReceiver.completeWakefulIntent(intent);
    }
}
