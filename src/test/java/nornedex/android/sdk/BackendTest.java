package nornedex.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Points the SDK at a local server through tq.host and hands each test a fresh Activity. The SDK's
 * singletons outlive a test, so earlier tests' requests may still arrive: takers skip them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * One server for the whole run. Requests that earlier tests queued land here as well.
     */
    protected static final MockWebServer SERVER = startServer();

    protected Activity activity;

    private static MockWebServer startServer() {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets an empty 200 response.
                return new MockResponse();
            }
        });
        try {
            // Port 0 lets the system pick a free port.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    @Before
    public void setUpSdk() throws InterruptedException {
        // init reads tq.host, so the property is set first.
        System.setProperty("tq.host", "http://127.0.0.1:" + SERVER.getPort());
        TQ.shared().init("KEY", "SENDER", TQ1Environment.DEVELOPMENT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TQ.shared().setActivity(activity);
        // Halts whatever an earlier test started, so each test begins stopped.
        TQ.shared().stop();
        // Drains requests that earlier tests left in the queue.
        sentBeforeMarker();
    }

    /**
     * The next request whose path holds route, idling the main looper meanwhile so that AsyncTasks
     * finish; a request can wait for the queue's 30 s retry, so this waits for two.
     */
    protected static RecordedRequest next(String route) throws InterruptedException {
        // 65 s covers two 30 s retries, which is 60 s, plus 5 s of slack.
        long deadline = System.currentTimeMillis() + 65000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // A short poll, so the looper is idled between tries.
            RecordedRequest request = SERVER.takeRequest(10, TimeUnit.MILLISECONDS);
            // Requests for other routes are consumed and dropped.
            if (request != null && request.getPath().contains(route)) {
                return request;
            }
        }
        throw new AssertionError("nothing sent to " + route);
    }

    protected static JsonObject body(RecordedRequest request) {
        // Reading the body consumes its buffer, so each request's body can be read only once.
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    /**
     * The paths and bodies of all that the SDK queued before this call: the queue keeps its order,
     * so they arrive before the marker event queued here.
     */
    protected static List<String> sentBeforeMarker() throws InterruptedException {
        // The segmentation is empty but not null, because a null one is dropped.
        TQAnalytics.shared().recordEvent("marker", new HashMap<String, String>(), 1);
        List<String> sent = new ArrayList<String>();
        while (true) {
            // "/" matches every path.
            RecordedRequest request = next("/");
            String text = request.getPath() + " " + request.getBody().readUtf8();
            // The marker's name appears quoted in the event body.
            if (text.contains("\"marker\"")) {
                return sent;
            }
            sent.add(text);
        }
    }
}
