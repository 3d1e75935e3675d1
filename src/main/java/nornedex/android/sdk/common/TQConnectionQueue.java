/*
 * Keeps one process-wide FIFO queue of HTTP requests to the app host and sends them one at a time
 * on a single worker thread. addToQueue stores each request as a map of method, body and path
 * under api/v3/app/<app key>/, then calls tick; a Timer also calls tick every 30 seconds. The
 * worker peeks at the head and removes it only after a response code is read, so a request that
 * fails stays first and is retried on a later tick. The worker stops when the queue is empty, when
 * OpenUDID has no usable id yet, or on any exception.
 */
package nornedex.android.sdk.common;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.OpenUDID.OpenUDID_manager;

import nornedex.android.sdk.TQ;

public class TQConnectionQueue
{
    /**
     * Created on the first shared() call; the private constructor leaves shared() as the only way
     * to get an instance.
     */
    private static TQConnectionQueue sShared = null;
    /**
     * Each entry holds "method", "body" (may be null) and "data", the path plus any query string.
     */
    private ConcurrentLinkedQueue<Map> mQueue = new ConcurrentLinkedQueue<Map>();
    /**
     * The worker draining the queue; tick checks it so that a new worker starts only when none is
     * alive.
     */
    private Thread mThread = null;

    public enum RequestMethod {
        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

        private final String reqMethod;

        private RequestMethod(String _reqMethod) {
            reqMethod = _reqMethod;
        }

        @Override
        public String toString()
        {
            return this.reqMethod;
        }
    }

    public static TQConnectionQueue shared()
    {
        if(sShared == null)
            sShared = new TQConnectionQueue();

        return sShared;
    }

    private TQConnectionQueue()
    {
        Timer timer = new Timer();
        // First run after 30 seconds, then every 30 seconds, so requests left by a failed send or
        // a missing device id go out without waiting for a new addToQueue call.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimer();
            }
        }, 30000, 30000);
    }

    private void onTimer()
    {
        this.tick();
    }


    /**
     * The app key, controller and method shape the path, e.g. api/v3/app/KEY/devices/device-token;
     * params, when given, is its query string.
     */
    public void addToQueue( String controller, String method, String params, RequestMethod requestMethod, String body )
    {
        Map<String, String> request = new HashMap<String, String>();
        request.put("method", requestMethod.toString());
        request.put("body", body);

        // Example: app key K, controller "devices", method "device-token", params "a=1" gives
        // "api/v3/app/K/devices/device-token?a=1".
        String path = String.format("api/v3/app/%s/%s/%s", TQ.shared().getAppKey(), controller, method);
        if (params != null) {
            path += "?" + params;
        }

        request.put("data", path);
        mQueue.offer(request);
        this.tick();
    }

    public void addToQueue( String controller, String method, String params, RequestMethod requestMethod )
    {
        addToQueue(controller, method, params, requestMethod, null);
    }

    /**
     * synchronized because both the Timer thread and addToQueue callers enter here, and neither
     * may start a second worker while one is alive.
     */
    private synchronized void tick()
    {
        if(mThread != null && mThread.isAlive()) {
            return;
        }
        if(mQueue.isEmpty()) {
            return;
        }
        mThread = new Thread() {
            public void run() {
                while(true) {
                    // peek rather than poll keeps the request queued until it is sent, so order is
                    // kept across retries.
                    Map request = mQueue.peek();
                    if (request != null && request.get("data") != null && request.get("method") != null) {
                        // Nothing is sent until OpenUDID is initialized and its id differs from
                        // "REPLACE_UDID", because that marker in each body is replaced with the
                        // id.
                        if (OpenUDID_manager.isInitialized() && !OpenUDID_manager.getOpenUDID().equals("REPLACE_UDID")) {
                            String data = request.get("data").toString();
                            String reqMethod = request.get("method").toString();
                            String body = "";
                            if (request.get("body") != null) {
                                body = request.get("body").toString();
                            }
                            body = body.replaceAll("REPLACE_UDID", OpenUDID_manager.getOpenUDID());
                            try {
                                URL url = new URL(TQ.shared().getAppHost() + "/" + data);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod(reqMethod);
                                // Only POST writes the body; GET, PUT and DELETE requests are sent
                                // without it.
                                if (reqMethod.equals("POST")) {
                                    conn.setRequestProperty("Content-Type", "application/json");
                                    conn.setDoOutput(true);
                                    OutputStream os = conn.getOutputStream();
                                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                    writer.write(body);
                                    writer.flush();
                                    writer.close();
                                    os.close();
                                }
                                // Any status code, error codes included, counts as delivered and
                                // removes the request.
                                int responseCode = conn.getResponseCode();
                                conn.disconnect();
                                Log.d("TQ1SDK", String.format("(%d) -> %s", responseCode, data));
                                mQueue.poll();
                            }
                            catch (Exception e) {
                                Log.d("TQ1SDK", e.toString());
                                // The request stays at the head; the next tick starts a new worker
                                // that tries it again.
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        // Also reached when peek returns null because the queue is empty, which
                        // ends the worker.
                        break;
                    }
                }
            }
        };
        mThread.start();
    }
}
