/*
 * Runs the activity under Robolectric and checks which analytics events reach a local HTTP server
 * at upload_url. The server decrypts each POST body with Collector.decrypt and queues every event
 * of the JSON array. Script events are injected through JsbBridgeWrapper, as the engine would send
 * them. awaitUpload polls that queue for an event of a given name and can prod the uploader with
 * flushIfRunning. The server lives for the whole JVM, and the queue is cleared before each test.
 */
package com.cocos.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import app.analytics.AnalyticsManager;
import app.analytics.config.DeviceInfo;
import collector.Collector;

import com.cocos.lib.JsbBridgeWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lifecycle and the script's analytics events, uploaded to a collector on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static HttpServer server;
    /**
     * Static, so the server's handler thread and the tests share one queue.
     */
    private static final BlockingQueue<JSONObject> uploaded = new LinkedBlockingQueue<>();
    private ActivityController<AppActivity> app;

    @Before
    public void collector() throws IOException {
        // The port from upload_url can be bound only once per JVM, so the server is created in the
        // first test and reused by the rest.
        if (server == null) {
            Context context = RuntimeEnvironment.getApplication();
            URI url = URI.create(context.getString(R.string.upload_url));
            String key = context.getString(R.string.upload_key);
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            server.createContext(url.getPath(), exchange -> {
                try {
                    // The body is decrypted with the app's own key. Any decrypt or JSON error is
                    // rethrown, so that upload gets no response code and its events are not
                    // queued.
                    JSONArray batch = new JSONArray(Collector.decrypt(new String(exchange.getRequestBody().readAllBytes(), UTF_8), key));
                    for (int i = 0; i < batch.length(); i++)
                        uploaded.add(batch.getJSONObject(i));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // A length of -1 answers 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        uploaded.clear();
    }

    @After
    public void close() {
        // The check skips an activity the test already destroyed itself.
        if (app != null && !app.get().isDestroyed())
            app.pause().stop().destroy();
    }

    private static void send(String event, String data) {
        JsbBridgeWrapper.getInstance().dispatchEventToNative(event, data);
    }

    /** The next uploaded event of that name; with flush, the running workers are asked to upload meanwhile. */
    private static JSONObject awaitUpload(String event, boolean flush) throws Exception {
        // The deadline is 10 seconds and each poll waits 200 ms, so a flush is requested about 50
        // times before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (flush)
                AnalyticsManager.getInstance().flushIfRunning();
            JSONObject json = uploaded.poll(200, MILLISECONDS);
            // Events of other names are taken from the queue and discarded. This means a test must
            // await events in the order they are uploaded, such as appStart before level_up.
            if (json != null && json.getString("event").equals(event))
                return json;
        }
        fail("no upload of " + event);
        return null;
    }

    @Test
    public void lifecycleUploadsStartTrackedEventsAndExit() throws Exception {
        app = Start.launch(null, true);
        send("Y1AnalysisReportTask", "{\"mainEvent\":\"level_up\",\"level\":3}");
        app.pause();
        JSONObject start = awaitUpload("appStart", false);
        assertEquals("1.0.0", start.getJSONObject("properties").getString("appVersion"));
        assertFalse(start.getString("uuid").isEmpty());
        // The level sent as the JSON number 3 arrives under properties as the integer 3.
        assertEquals(3, awaitUpload("level_up", false).getJSONObject("properties").getInt("level"));
        awaitUpload("appExit", false);
        app.resume().pause().stop().destroy();
        // After resume, pause and destroy, the test expects two more appExit events: one from the
        // second pause and one from destroy.
        awaitUpload("appExit", false);
        awaitUpload("appExit", false);
        send("Y1AnalysisReportTask", "{\"mainEvent\":\"after_close\"}");
        AnalyticsManager.getInstance().flushIfRunning();
        // After destroy, a tracked event does not upload within a second, even with a flush
        // requested.
        assertNull(uploaded.poll(1, SECONDS));
    }

    @Test
    public void loginFillsEnvelopeEmptyFieldsAreFilledAndMalformedIsDropped() throws Exception {
        app = Start.launch(null, true);
        // The test expects login_app's userUID to become userId on later events, and its
        // phoneNumber to carry over.
        send("Y1AnalysisReportTask", "{\"mainEvent\":\"login_app\",\"userUID\":\"u7\",\"phoneNumber\":\"555\"}");
        // The malformed event must be dropped without blocking the buy event that follows.
        send("Y1AnalysisReportTask", "{bad");
        send("Y1AnalysisReportTask", "{\"mainEvent\":\"buy\",\"os\":\"\",\"phoneNumber\":\"\",\"deviceType\":\"\"}");
        JSONObject buy = awaitUpload("buy", true);
        assertEquals("u7", buy.getString("userId"));
        JSONObject properties = buy.getJSONObject("properties");
        assertEquals("555", properties.getString("phoneNumber"));
        // Empty os and deviceType values sent by the script must be filled from the device. The
        // empty phoneNumber must keep the login value.
        assertEquals(DeviceInfo.getOsName(), properties.getString("os"));
        assertEquals(buy.getString("deviceType"), properties.getString("deviceType"));
    }

    @Test
    public void hundredEventsUploadWithoutFlush() throws Exception {
        app = Start.launch(null, true);
        // This sends e2 to e99, which is 98 events. With appStart that makes 99 pending, and the
        // test expects none of them uploaded yet.
        for (int i = 2; i < 100; i++)
            send("Y1AnalysisReportTask", "{\"mainEvent\":\"e" + i + "\"}");
        assertNull(uploaded.poll(1, SECONDS));
        // e100 is the 100th event, and the test expects all 100 uploaded without any flush.
        send("Y1AnalysisReportTask", "{\"mainEvent\":\"e100\"}");
        for (int i = 0; i < 100; i++)
            assertNotNull(uploaded.poll(10, SECONDS));
    }

    @Test
    public void trackWaitsWhileFlushHoldsTheBatch() throws Exception {
        app = Start.launch(null, true);
        AnalyticsManager manager = AnalyticsManager.getInstance();
        Thread tracking = new Thread(() -> manager.track("{\"mainEvent\":\"during_flush\"}"));
        synchronized (manager) { // the lock that flush holds while it sends and swaps the batch
            tracking.start();
            tracking.join(500);
            // The tracking thread is still alive after 500 ms while this test holds the manager's
            // monitor. This shows track waits for that lock.
            assertTrue(tracking.isAlive());
        }
        tracking.join();
        awaitUpload("during_flush", true);
    }

    @Test
    public void reportEnableStopsAndStartsWorkers() throws Exception {
        app = Start.launch(null, true);
        send("Y1AnalysisReportEnable", "false");
        // appStart still arrives even though reporting was turned off right after launch.
        awaitUpload("appStart", false);
        send("Y1AnalysisReportTask", "{\"mainEvent\":\"while_off\"}");
        AnalyticsManager.getInstance().flushIfRunning();
        assertNull(uploaded.poll(1, SECONDS));
        send("Y1AnalysisReportEnable", "true");
        // The event tracked while reporting was off is kept and uploads once reporting is enabled
        // again.
        awaitUpload("while_off", true);
    }

    @Test
    public void message10086UploadsPayloadAtOnce() throws Exception {
        app = Start.launch(null, true);
        // Message 10086 carries a ready JSON array of events. Idling the main looper makes the
        // handler process it, and the test expects it uploaded with no flush.
        Message.obtain(AnalyticsManager.getHandler(), 10086, "[{\"event\":\"direct\"}]").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        awaitUpload("direct", false);
    }

    @Test
    public void adIdOnlyWithPlayServices() throws Exception {
        DeviceInfo.setAdId("");
        // Without the com.google.android.gms package installed, appStart's adId stays "".
        // Installing it in the next launch gives a non-empty id.
        app = Start.launch(null, false);
        assertEquals("", awaitUpload("appStart", true).getString("adId"));
        app.pause().stop().destroy();
        app = Start.launch(null, true);
        assertFalse(awaitUpload("appStart", true).getString("adId").isEmpty());
    }
}
