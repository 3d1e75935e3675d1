/*
 * Holds one push's pid, its extras flattened to strings, and the statuses already reported, in a
 * shape Gson can store and restore.
 */
package nornedex.android.sdk.push;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One received push message, with the statuses already reported for it.
 */
public class TQInboxMessage {

    String pid;
    Map<String, String> extras = new HashMap<String, String>();
    private List<String> sentStatuses = new ArrayList<String>();

    TQInboxMessage(String pid, Bundle bundle) {
        this.pid = pid;
        for (String key : bundle.keySet()) {
            // Every value becomes a string: a boolean true extra is kept as "true" and a null one
            // as "null".
            extras.put(key, String.valueOf(bundle.get(key)));
        }
    }

    public boolean isCustomStatusSent(String status) {
        return sentStatuses.contains(status);
    }

    void addCustomStatus(String status) {
        sentStatuses.add(status);
    }
}
