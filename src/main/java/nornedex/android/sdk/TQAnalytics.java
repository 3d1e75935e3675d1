package nornedex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nornedex.android.sdk.analytics.SAGeoEventQueue;
import nornedex.android.sdk.analytics.TQDeviceInfo;
import nornedex.android.sdk.common.TQConnectionQueue;
import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

/**
 * Queues analytics payloads on the shared connection queue; geo events are flushed on a timer only
 * while visible.
 */
public class TQAnalytics {

    private static TQAnalytics sShared;

    private SAGeoEventQueue mGeoEventQueue;

    private String mController;

    private final String TAG = TQAnalytics.class.getSimpleName();

    public static TQAnalytics shared() {
        if (sShared == null) {
            sShared = new TQAnalytics();
        }
        return sShared;
    }

    /**
     * The timer lives for the process: first flush after 30 s, then every 30 s, on a background
     * Timer thread.
     */
    private TQAnalytics () {

        mController = "i";

        mGeoEventQueue = new SAGeoEventQueue();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                onTimer();
            }

        }, 30000, 30000);

        // Starts hidden, so timer ticks do nothing until start is called.
        mIsVisible = false;

    }

    /**
     * Written by the caller thread and read on the Timer thread, hence volatile.
     */
    private volatile boolean mIsVisible;

    public void start() {
        mIsVisible = true;
        updateDevice();
    }

    public void stop() {
        mIsVisible = false;
    }

    // MARK: Helpers

    private void updateDevice() {
        // Gson serialises this map as the JSON body of the update-device POST.
        HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();
        bodyMap.put("metrics", TQDeviceInfo.getMetrics(TQ.shared().getContext()));
        bodyMap.put("settings", TQDeviceInfo.getSettings(TQ.shared().getContext()));
        bodyMap.put("sdk_version", TQVersion.Version);
        bodyMap.put("device_id", TQ.shared().getUdid());
        // Seconds since epoch, e.g. 1700000000123 ms becomes 1700000000.
        bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1E3));
        TQConnectionQueue.shared().addToQueue("devices", "update-device", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(bodyMap));
    }

    private void addGeoEventToConnectionQueue() {
        if (mGeoEventQueue.size() > 0) {
            // Sent as a GET query; events are not URL-encoded here, unlike recordSocial.
            String data = "data=" + mGeoEventQueue.events();
            TQConnectionQueue.shared().addToQueue(mController, "geo_events", data, TQConnectionQueue.RequestMethod.GET);
        }
    }

    /**
     * The geotrigger's hand-off: queues one fix, sent on the next timer tick.
     */
    public void addGeoEvent(Location location) {
        mGeoEventQueue.add(location);
    }

    // MARK: Time Handler

    private void onTimer() {
        if (!mIsVisible) {
            return;
        }

        // add all geo events
        addGeoEventToConnectionQueue();
    }

    // MARK: Public functions

    /**
     * Adds new entry to queue to send custom device information.
     *
     * @param customData
     * Map with the custom device data to send to the server.
     */
    public void addCustomData(Map<String, String> customData) {
        addCustomData(customData, new ArrayList<String>());
    }

    /**
     * A null ignore list is sent as an empty JSON array, so the "ignore" key is always present.
     */
    public void addCustomData(Map<String, String> customData, List<String> keysToIgnore) {
        if (customData == null) {
            Log.e(TAG, "CustomData not added. Missing customData parameter.");
            return;
        }

        HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();

        HashMap<Object, Object> meta = new HashMap<Object, Object>();

        if (keysToIgnore != null) {
            meta.put("ignore", keysToIgnore);
        } else {
            meta.put("ignore", new ArrayList<String>());
        }

        bodyMap.put("custom", customData);
        bodyMap.put("meta", meta);
        bodyMap.put("device_id", TQ.shared().getUdid());
        bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1E3));
        TQConnectionQueue.shared().addToQueue("devices", "custom-data", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(bodyMap));
    }

    /**
     * Add a new events to the connection queue.
     *
     * @param key
     * Title of the event.
     *
     * @param segmentation
     * Situation associated with the event.
     *
     * @param count
     * Amount of ocurrences of an event since the last event of the same type was sent. This value will depend on the description given to the event.
     */
    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        // A null key or segmentation drops the event with only a log; count is sent as given,
        // including zero or negatives.
        HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();

        if (key == null) {
            Log.e(TAG, "Event not added. Missing event parameter.");
            return;
        }

        if (segmentation == null) {
            Log.e(TAG, "Event not added. Missing segmentation parameter.");
            return;
        }

        bodyMap.put("device_id", TQ.shared().getUdid());
        bodyMap.put("event_name", key);
        bodyMap.put("count", count);
        bodyMap.put("segmentation", segmentation);
        bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1E3));

        TQConnectionQueue.shared().addToQueue("events", "events", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(bodyMap));
    }

    /**
     * Add entry to the connection queue with a user social information.
     *
     * @param facebookId
     * User's facebook id.
     *
     * @param gender
     * User's gender.
     *
     * @param birthday
     * User's birthday timestamp.
     */
    public void recordSocial(String facebookId, String gender, Integer birthday) {
        try {
            HashMap dataMap = new HashMap();
            dataMap.put("facebookId", facebookId);
            dataMap.put("gender", gender);
            // A null (unknown) birthday is left out of the JSON.
            dataMap.put("birthdayTimestamp", birthday == null ? null : birthday.toString());

            String encodedInfo = new Gson().toJson(dataMap);
            // The JSON is URL-encoded because it travels in the query string of a GET.
            encodedInfo = URLEncoder.encode(encodedInfo, "UTF-8");
            String data = "data=" + encodedInfo;

            TQConnectionQueue.shared().addToQueue(mController, "social", data, TQConnectionQueue.RequestMethod.GET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the device settings information.
     */

    public void updateSettings() {
        updateDevice();
    }

    /**
     * Update the device settings information.
     *
     * @param context
     * Activity that calls this method.
     *
     * @param isTapAndGoEnabled
     * If location is enabled.
     *
     * @param isPushNotificationsEnabled
     * If push notifications are enabled.
     */
    public void updateSettings(android.content.Context context, boolean isTapAndGoEnabled, boolean isPushNotificationsEnabled) {

        TQDeviceInfo.setLocationEnabled(context, isTapAndGoEnabled);
        TQDeviceInfo.setPushEnabled(context, isPushNotificationsEnabled);
        updateDevice();
    }

    public void openedPushStatus(Intent intent, Context context) {
        // Only intents marked fromPush report an open; a missing pid is rejected in updateStatus.
        if (intent.getBooleanExtra("fromPush", false)) {
            updateStatus(intent.getStringExtra("pid"), "open", context);
        }
    }

    public void updateStatus(String pid, String status, Context context) {

        if (pid == null) {
            Log.e(TAG, "Status not updated. Missing pid parameter.");
            return;
        }

        if (status == null) {
            Log.e(TAG, "Status not updated. Missing status parameter.");
            return;
        }

        sendStatus(pid, status, false, context);
    }

    public void sendActionChosen(String pid, String buttonChosen, Context context) {

        if (pid == null) {
            Log.e(TAG, "Action not sent. Missing pid parameter.");
            return;
        }

        if (buttonChosen == null) {
            Log.e(TAG, "Action not sent. Missing buttonChosen parameter.");
            return;
        }

        sendStatus(pid, buttonChosen, true, context);
    }

    /**
     * Each status is reported at most once per message: unknown pids and already-recorded statuses
     * are skipped.
     */
    private void sendStatus(String pid, String status, Boolean action, Context context) {
        TQInbox inbox = new TQInbox(context);
        TQInboxMessage msg = inbox.getInboxMessage(pid);
        HashMap<Object, Object> bodyMap = new HashMap<Object, Object>();

        if (msg == null) {
            return;
        }

        if (msg.isCustomStatusSent(status)) {
            return;
        }

        bodyMap.put("device_id", TQ.shared().getUdid());
        bodyMap.put("timestamp", (long) (System.currentTimeMillis() / 1E3));
        bodyMap.put("push_id", pid);
        bodyMap.put("status", status);
        bodyMap.put("action", action ? "true" : "false");

        TQConnectionQueue.shared().addToQueue("push", "update-push-status", null, TQConnectionQueue.RequestMethod.POST, new Gson().toJson(bodyMap));
        // Recorded after queueing, so the dedupe marker reflects a queued request, not a confirmed
        // delivery.
        inbox.addCustomStatus(pid, status);
    }

}
