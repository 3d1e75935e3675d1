package nornedex.android.sdk.analytics;

import android.location.Location;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geo events waiting in TQAnalytics. The main thread adds while the timer thread drains, so every
 * member locks the queue.
 */
public class SAGeoEventQueue {

    private final List<Map<String, Object>> mEvents = new ArrayList<Map<String, Object>>();

    public synchronized void add(Location location) {
        Map<String, Object> event = new HashMap<String, Object>();
        // Keys lat and lng are the names the geo_events request carries.
        event.put("lat", location.getLatitude());
        event.put("lng", location.getLongitude());
        // Whole seconds since the epoch. For example, 1700000000123 ms becomes 1700000000.
        event.put("timestamp", System.currentTimeMillis() / 1000);
        mEvents.add(event);
    }

    public synchronized int size() {
        return mEvents.size();
    }

    /**
     * The waiting events as a JSON array; the queue is empty afterwards, so each is sent once.
     */
    public synchronized String events() {
        // Serializing and clearing under one lock means an add cannot land in between and be lost
        // unsent.
        String json = new Gson().toJson(mEvents);
        mEvents.clear();
        return json;
    }
}
