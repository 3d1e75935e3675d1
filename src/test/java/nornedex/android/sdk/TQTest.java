/*
 * Tests the core SDK against BackendTest's local server. It covers init's choice of host, what
 * start and stop send and how they track location, the permission request, settings, custom data,
 * events, social data, the queue's order and retry, and geo events. A request that must be sent is
 * awaited with next and fails on timeout. A request that must not be sent is checked by its
 * absence from what arrives before the marker. The singletons keep state between tests, so each
 * test resets or restores what it changes.
 */
package nornedex.android.sdk;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ShadowGooglePlayServicesUtilLight;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.OpenUDID.OpenUDID_manager;

import nornedex.android.sdk.analytics.TQLocationInfo;
import nornedex.android.sdk.common.TQConnectionQueue;

import okhttp3.mockwebserver.RecordedRequest;

public class TQTest extends BackendTest {

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void initPicksTheEnvironmentsHostAndKeepsEarlierValuesWhenAnArgumentIsMissing() {
        // Without the tq.host override init resolves the real hosts; the finally block puts the
        // override back so later tests still reach the local server.
        String testHost = System.clearProperty("tq.host");
        try {
            // The two-argument form is expected to resolve the production host.
            TQ.shared().init("KEY", "SENDER");
            assertEquals("https://prod.service.example", TQ.shared().getAppHost());
            TQ.shared().init("KEY", "SENDER", TQ1Environment.DEVELOPMENT);
            assertEquals("https://staging.service.example", TQ.shared().getAppHost());
            // A call with a null argument has no effect. After this line the key is still KEY, not
            // OTHER; after the next line the host is still staging, not production.
            TQ.shared().init("OTHER", "SENDER", null);
            TQ.shared().init(null, "SENDER", TQ1Environment.PRODUCTION);
            assertEquals("https://staging.service.example", TQ.shared().getAppHost());
            assertEquals("KEY", TQ.shared().getAppKey());
        } finally {
            System.setProperty("tq.host", testHost);
            // Runs init again so the restored tq.host is picked up by the shared instance.
            TQ.shared().init("KEY", "SENDER", TQ1Environment.DEVELOPMENT);
        }
    }

    @Test
    public void startSendsTheDeviceOnceAndFollowsLocationUntilStop() throws Exception {
        // Location is only followed with ACCESS_FINE_LOCATION granted; the permission-less test
        // below expects no listener.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        TQ.shared().start();
        RecordedRequest request = next("devices/update-device");
        assertEquals("POST /api/v3/app/KEY/devices/update-device HTTP/1.1", request.getRequestLine());
        JsonObject body = body(request);
        assertEquals("3.0.8", body.get("sdk_version").getAsString());
        assertEquals(TQ.shared().getUdid(), body.get("device_id").getAsString());
        assertEquals("Android", body.getAsJsonObject("metrics").get("os").getAsString());
        assertTrue(body.getAsJsonObject("settings").get("location_enabled").getAsBoolean());
        assertTrue(body.get("timestamp").getAsLong() > 1700000000L);
        // Exactly one listener, the shared TQLocationInfo, is expected.
        assertEquals(Collections.singletonList(TQLocationInfo.shared()), locationManager().getLocationUpdateListeners());

        // A second start with no stop in between must not queue another update-device.
        TQ.shared().start();
        assertFalse(sentBeforeMarker().toString().contains("update-device"));

        // After stop the listener must be gone, and the next start must send the device again.
        TQ.shared().stop();
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        TQ.shared().start();
        next("devices/update-device");
    }

    @Test
    public void startWithoutLocationPermissionSendsTheDeviceOnly() throws Exception {
        TQ.shared().start();
        next("devices/update-device");
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        assertFalse(sentBeforeMarker().toString().contains("device-token"));
    }

    @Test
    public void withoutPlayServicesStartShowsItsDialogAndSkipsPush() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        TQ.shared().start();
        next("devices/update-device");
        // This test has no Play Services shadow, and the test expects start to show an AlertDialog
        // and send no push token.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("won't run without Google Play services"));
        assertFalse(sentBeforeMarker().toString().contains("device-token"));
    }

    @Test
    public void locationPermissionIsAskedWithRequestCodeZeroAndFollowed() {
        TQ.shared().askForLocationPermission(activity);
        // onRequestPermissionsResult will see request code 0 for this request.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Asking does not grant anything: the check stays false until the permission is granted.
        assertFalse(TQ.shared().isLocationAuthorized(activity));
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(TQ.shared().isLocationAuthorized(activity));
    }

    @Test
    public void settingsAreStoredAndSentWithTheDevice() throws Exception {
        // With the stored location switch off, the update-device body must report location_enabled
        // as false.
        TQ.shared().setTrackingState(activity, false);
        TQAnalytics.shared().updateSettings();
        assertFalse(body(next("devices/update-device")).getAsJsonObject("settings").get("location_enabled").getAsBoolean());

        // The three-argument form stores location on and push off, and the body must report both.
        TQAnalytics.shared().updateSettings(activity, true, false);
        JsonObject settings = body(next("devices/update-device")).getAsJsonObject("settings");
        assertTrue(settings.get("location_enabled").getAsBoolean());
        assertFalse(settings.get("push_enabled").getAsBoolean());
    }

    @Test
    public void customDataIsSentWithTheKeysToIgnore() throws Exception {
        Map<String, String> custom = Collections.singletonMap("plan", "gold");
        TQAnalytics.shared().addCustomData(custom);
        JsonObject body = body(next("devices/custom-data"));
        assertEquals("gold", body.getAsJsonObject("custom").get("plan").getAsString());
        // Without a list of keys to ignore, meta.ignore is sent as an empty array.
        assertEquals(0, body.getAsJsonObject("meta").getAsJsonArray("ignore").size());
        assertEquals(TQ.shared().getUdid(), body.get("device_id").getAsString());

        TQAnalytics.shared().addCustomData(custom, Arrays.asList("plan"));
        assertEquals("plan", body(next("devices/custom-data")).getAsJsonObject("meta").getAsJsonArray("ignore").get(0).getAsString());

        // A null map must queue nothing.
        TQAnalytics.shared().addCustomData(null);
        assertFalse(sentBeforeMarker().toString().contains("custom-data"));
    }

    @Test
    public void eventsAreSentUnlessKeyOrSegmentationIsMissing() throws Exception {
        TQAnalytics.shared().recordEvent("purchase", Collections.singletonMap("item", "hat"), 2);
        JsonObject body = body(next("events/events"));
        assertEquals("purchase", body.get("event_name").getAsString());
        assertEquals(2, body.get("count").getAsInt());
        assertEquals("hat", body.getAsJsonObject("segmentation").get("item").getAsString());

        // A null event name or a null segmentation map drops the event.
        TQAnalytics.shared().recordEvent(null, new HashMap<String, String>(), 1);
        TQAnalytics.shared().recordEvent("dropped", null, 1);
        String sent = sentBeforeMarker().toString();
        assertFalse(sent, sent.contains("events/events"));
    }

    @Test
    public void socialIsSentAsEncodedJsonInTheQuery() throws Exception {
        // The birthday must arrive as the string "946684800", not as a number.
        TQAnalytics.shared().recordSocial("fb1", "f", 946684800);
        RecordedRequest request = next("i/social");
        assertEquals("GET", request.getMethod());
        // The payload is JSON in the data query parameter of a GET; queryParameter decodes it
        // before parsing.
        JsonObject data = JsonParser.parseString(request.getRequestUrl().queryParameter("data")).getAsJsonObject();
        assertEquals("fb1", data.get("facebookId").getAsString());
        assertEquals("946684800", data.get("birthdayTimestamp").getAsString());
        // An unknown birthday is left out rather than throwing.
        TQAnalytics.shared().recordSocial("fb2", "m", null);
        data = JsonParser.parseString(next("i/social").getRequestUrl().queryParameter("data")).getAsJsonObject();
        assertEquals("fb2", data.get("facebookId").getAsString());
        assertFalse(data.has("birthdayTimestamp"));
    }

    @Test
    public void theQueueKeepsOrderRetriesAfterANetworkFailureAndFillsInTheUdid() throws Exception {
        // With the host pointing at port 1, sending fails while both requests wait in the queue.
        System.setProperty("tq.host", "http://127.0.0.1:1");
        TQ.shared().init("KEY", "SENDER", TQ1Environment.DEVELOPMENT);
        // The body carries the placeholder on purpose, so the test can check it is swapped for
        // OpenUDID's id at send time.
        TQConnectionQueue.shared().addToQueue("events", "events", null, TQConnectionQueue.RequestMethod.POST, "{\"device_id\":\"REPLACE_UDID\"}");
        TQAnalytics.shared().recordEvent("second", new HashMap<String, String>(), 1);
        // Back on the local server, the retry must deliver the failed request first and "second"
        // after it.
        System.setProperty("tq.host", "http://127.0.0.1:" + SERVER.getPort());
        TQ.shared().init("KEY", "SENDER", TQ1Environment.DEVELOPMENT);
        String sent = sentBeforeMarker().toString();
        // The joined list must show the first request with the real id in place of the
        // placeholder, somewhere before the "second" event.
        assertTrue(sent, sent.matches(".*events/events \\{\"device_id\":\"" + OpenUDID_manager.getOpenUDID() + "\"}.*\"second\".*"));
    }

    @Test
    @Config(shadows = ShadowGooglePlayServicesUtilLight.class)
    public void geoEventsQueuedWhileTrackingIsOnAreSentOnTheTimer() throws Exception {
        // The geotrigger's running flag outlives tests, so it is cleared first; any geo event then
        // has to come from this test's start.
        TQGeotrigger.shared().stopGeotriggerService();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        TQ.shared().start();
        // The first fix, at 52.5, 13.4, arrives while tracking is on; idling the looper delivers
        // it before tracking is turned off.
        locationManager().simulateLocation(location(52.5, 13.4, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        TQ.shared().setTrackingState(activity, false);
        // This fix is 120000 ms after the first, twice the 60 s minimum, and far away, so neither
        // of TQLocationInfo's limits holds it back; the test expects it to be dropped because
        // tracking is off.
        locationManager().simulateLocation(location(1, 2, 121000));
        RecordedRequest request = next("i/geo_events");
        // Takes everything after the first "data=" (5 is that marker's length), so data must be
        // the last parameter in the path.
        String data = request.getPath().substring(request.getPath().indexOf("data=") + 5);
        JsonArray events = JsonParser.parseString(data).getAsJsonArray();
        // The batch must hold only the first fix.
        assertEquals(1, events.size());
        assertEquals(52.5, events.get(0).getAsJsonObject().get("lat").getAsDouble(), 0);
        assertEquals(13.4, events.get(0).getAsJsonObject().get("lng").getAsDouble(), 0);
    }

    /**
     * time is in milliseconds; multiplying by 1000000 gives the nanoseconds the field holds, so
     * 1000 becomes 1000000000.
     */
    private static Location location(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }
}
