/*
 * The simulation job: MockLocationService started the way the app starts it plays a route or
 * holds a fixed point in the "gps" and "network" test providers, keeps the task's progress, and
 * cleans up when it stops.
 */
package com.ixtaro.mock;

import static com.ixtaro.mock.ServiceRunner.await;
import static com.ixtaro.mock.ServiceRunner.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import core.AppPrefs;
import core.GeoTransform;
import core.LocationFix;
import core.LocationProvider;

@RunWith(RobolectricTestRunner.class)
public class MockLocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MockLocationService> service;

    @After
    public void destroy() {
        if (service != null) service.destroy();
    }

    /**
     * Builds a two-point route whose points differ only in longitude, at a speed of 50 and the
     * given loop count and resume distance.
     */
    private static JSONObject routeTask(int loops, double resumeMeters) throws Exception {
        return new JSONObject().put("id", "t1").put("mode", "ROUTE")
                .put("points", new JSONArray("[[117.0,36.0],[117.0003,36.0]]"))
                .put("route_speed", 50.0).put("route_loops", loops).put("resume_meters", resumeMeters);
    }

    /** What the engine last injected into a test provider (Robolectric keeps no test-provider state). */
    private static LocationFix last(String provider) {
        // The engine is a static field, null when no service holds one.
        LocationProvider engine = MockLocationService.engine;
        return engine == null ? null : engine.lastFix(provider);
    }

    private static double gpsLng() {
        LocationFix fix = last("gps");
        // NaN stands for "nothing injected yet", so callers can skip it.
        return fix == null ? Double.NaN : fix.longitude;
    }

    @Test
    public void routePlaysLoopsAndFinishes() throws Exception {
        MockLocationService.startTask(app, routeTask(2, 0));
        service = deliver(null);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Injected positions pass through GeoTransform, so expected longitudes are the transformed
        // route ends.
        double start = GeoTransform.transform(117.0, 36.0)[0];
        double end = GeoTransform.transform(117.0003, 36.0)[0];
        Set<Double> seen = new HashSet<>();
        await("the route to finish", () -> {
            double lng = gpsLng();
            if (!Double.isNaN(lng)) seen.add(lng);
            return MockLocationService.engine != null && MockLocationService.engine.player.finished;
        });
        assertEquals(2, MockLocationService.engine.player.loopsDone);
        // Three or more distinct longitudes show that positions between the two route points were
        // injected, not just the endpoints.
        assertTrue("positions seen: " + seen, seen.size() >= 3);
        // Every sample must fall between the transformed start and end, with 1e-9 of slack for
        // floating-point error.
        for (double lng : seen) assertTrue(lng >= start - 1e-9 && lng <= end + 1e-9);
        assertEquals(end, gpsLng(), 1e-9);
        assertEquals(end, last("network").longitude, 1e-9);

        // Advancing the paused main looper by one second lets the work posted after the finish
        // run, which stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(service.get().controller.resumable);
    }

    @Test
    public void manualPointIsHeldAndReplaced() throws Exception {
        // The manual point takes its altitude from this setting, read as 66.5.
        AppPrefs.prefs.edit().putString("setting_altitude", "66.5").commit();
        MockLocationService.startTask(app, new JSONObject().put("id", "m1").put("mode", "MANUAL")
                .put("points", new JSONArray("[[116.0,39.0],[117.027707,36.667662]]")));
        service = deliver(null);
        // The point held is the task's last point.
        double[] first = GeoTransform.transform(117.027707, 36.667662);
        await("the manual point", () -> Math.abs(gpsLng() - first[0]) < 1e-9);
        assertEquals(first[1], last("gps").latitude, 1e-9);
        assertEquals(66.5, last("gps").altitude, 1e-9);

        // An explicit altitude of 12.0 is used in place of the setting, and the same controller
        // receives the new start intent.
        MockLocationService.startManual(app, 116.404, 39.915, 12.0);
        deliver(service);
        double[] second = GeoTransform.transform(116.404, 39.915);
        await("the new point", () -> Math.abs(gpsLng() - second[0]) < 1e-9);
        assertEquals(12.0, last("network").altitude, 1e-9);
    }

    @Test
    public void resumeMetersAndSavedTask() throws Exception {
        MockLocationService.startTask(app, routeTask(3, 40.0));
        service = deliver(null);
        await("the engine", () -> MockLocationService.engine != null && MockLocationService.engine.player.points != null);
        // A resume distance of 40 m starts the player at least 40 m along the route.
        assertTrue(MockLocationService.engine.player.walkedMeters >= 40.0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject saved = new JSONObject(AppPrefs.prefs.getString("saved_task", "{}"));
        assertTrue(saved.getDouble("resume_meters") >= 40.0);
        assertEquals(2, new JSONArray(saved.getString("last_point_json")).length());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is tagged with the task id "t1" and uses id 821.
        assertNotNull(shadowOf(notifications).getNotification("t1", 821));

        // Destroyed while still resumable: the task stays for a later continue.
        LocationProvider engine = MockLocationService.engine;
        service.destroy();
        service = null;
        await("the shutdown task", () -> shadowOf(app).getNextStoppedService() != null);
        assertTrue(AppPrefs.prefs.contains("saved_task"));
        assertNull(shadowOf(notifications).getNotification("t1", 821));
        assertNull(MockLocationService.engine);
        // Shutdown marks the engine stopped and shuts down its executor.
        assertTrue(engine.stopped && engine.executor.isShutdown());
    }

    @Test
    public void stopForgetsTheTask() throws Exception {
        MockLocationService.startTask(app, routeTask(3, 0));
        service = deliver(null);
        await("the task", () -> AppPrefs.prefs.contains("saved_task") && MockLocationService.engine != null);
        // Stopping explicitly before destroying removes the saved task, unlike a plain destroy,
        // which keeps it.
        MockLocationService.stop(app);
        service.destroy();
        service = null;
        await("the saved task to go", () -> !AppPrefs.prefs.contains("saved_task"));
    }
}
