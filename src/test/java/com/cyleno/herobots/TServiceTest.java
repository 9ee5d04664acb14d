/*
 * Tests TService against a local HTTP server that records each requested path and answers with two
 * text lines around an empty one. Each test starts the service with a game name and that server's
 * URL, then checks the recorded paths, the posted notifications or the service's own threads.
 */
package com.cyleno.herobots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths arrive on the server's handler thread; the tests block on this queue with a timeout to
     * wait for a request.
     */
    private final BlockingQueue<String> asked = new LinkedBlockingQueue<>();
    /**
     * Read on the server's handler thread, so a test can set it to 404 before the service's
     * request arrives.
     */
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which startTService reads back to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The empty middle line lets the tests check that only the two non-empty lines become
            // notifications.
            byte[] body = "first\n\nsecond\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is the ID the tests expect as the request path, read through MainActivity, so the
        // heartbeat tests build the activity first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        // The app's static fields outlive a test
        TService.deviceId = null;
        // Starting each test with no activity lets withoutMainActivityTheHeartbeatIsSkipped rely
        // on its absence.
        MainActivity.mainActivity = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ServiceController<TService> startTService() {
        Intent intent = new Intent(app, TService.class)
                .putExtra("gamename", "Robot Wars")
                .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // startId 1 marks the first start; pollingStopsWhenRestartedOrDestroyed sends a second
        // with startId 2.
        return Robolectric.buildService(TService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Collects live threads whose class is declared inside TService, taken to be the service's
     * polling threads.
     */
    private static Set<Thread> pollers() {
        Set<Thread> pollers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == TService.class) pollers.add(t);
        }
        return pollers;
    }

    /**
     * Waits until two notifications are shown or the time runs out, idling the main looper every
     * 50 ms so notifications posted to it get shown. With fewer than two, as in the 404 case, it
     * waits the full time.
     */
    private List<Notification> notificationsAfter(long millis) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && shadowOf(manager).size() < 2) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void heartbeatAsksForTheDeviceIdAndShowsEachNonEmptyLine() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        startTService();

        assertEquals("/device42", asked.poll(10, TimeUnit.SECONDS));
        List<Notification> shown = notificationsAfter(10000);
        assertEquals(2, shown.size());
        // Sorting by text makes the check independent of the order the notifications were posted
        // in.
        TreeMap<String, Notification> byText = new TreeMap<>();
        for (Notification n : shown) {
            assertEquals("Robot Wars", n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            byText.put(n.extras.getString(Notification.EXTRA_TEXT), n);
        }
        assertEquals("[first, second]", byText.keySet().toString());
        for (Notification n : byText.values()) {
            // Sending the content intent records an activity start, which is expected to open
            // MainActivity.
            n.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void nonOkReplyShowsNoNotification() throws Exception {
        status = 404;
        Robolectric.buildActivity(MainActivity.class).setup();
        startTService();

        assertEquals("/device42", asked.poll(10, TimeUnit.SECONDS));
        // Expects nothing shown within a second after the 404 reply.
        assertTrue(notificationsAfter(1000).isEmpty());
    }

    @Test
    public void pollingStopsWhenRestartedOrDestroyed() throws Exception {
        // Threads left from earlier tests are removed below so only the ones started here are
        // counted.
        Set<Thread> before = pollers();
        ServiceController<TService> service = startTService();
        Set<Thread> started = pollers();
        // A second start command is expected to add a new poller, giving two new threads in total.
        service.startCommand(0, 2);
        started.addAll(pollers());
        started.removeAll(before);
        assertEquals(2, started.size());

        service.destroy();
        for (Thread t : started) {
            // Each poller gets up to five seconds after destroy to finish.
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void withoutMainActivityTheHeartbeatIsSkipped() throws Exception {
        startTService();

        // A null after one second means the server received no request while no activity was set.
        assertNull(asked.poll(1, TimeUnit.SECONDS));
    }
}
