/*
 * Stores each received push as Gson JSON in the "tq_inbox" preferences file, keyed by its pid, and
 * reads it back on demand. The statuses reported for a message are recorded on the stored copy.
 */
package nornedex.android.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;

/**
 * The push messages received, kept by pid as JSON in the app's preferences so they survive a
 * restart.
 */
public class TQInbox {

    private final SharedPreferences mPrefs;

    public TQInbox(Context context) {
        mPrefs = context.getSharedPreferences("tq_inbox", Context.MODE_PRIVATE);
    }

    public TQInboxMessage getInboxMessage(String pid) {
        String json = mPrefs.getString(pid, null);
        return json == null ? null : new Gson().fromJson(json, TQInboxMessage.class);
    }

    public void addInboxMessage(String pid, Bundle extras) {
        // Overwrites any message already stored under the same pid, dropping the statuses recorded
        // for it.
        save(new TQInboxMessage(pid, extras));
    }

    public void addCustomStatus(String pid, String status) {
        // An unknown pid is ignored: nothing is created or saved.
        TQInboxMessage msg = getInboxMessage(pid);
        if (msg != null) {
            msg.addCustomStatus(status);
            save(msg);
        }
    }

    private void save(TQInboxMessage msg) {
        mPrefs.edit().putString(msg.pid, new Gson().toJson(msg)).apply();
    }
}
