/*
 * The main screen's job: a saved route started from the screen is what the service's engine
 * plays; a missing choice or bad numbers start nothing; a typed point starts and is kept.
 */
package cn.ixtaro.run;

import static com.ixtaro.mock.ServiceRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.RadioButton;

import com.ixtaro.mock.MockLocationService;
import com.ixtaro.mock.ServiceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import core.AppPrefs;
import core.LocationDatabase;

@RunWith(RobolectricTestRunner.class)
public class RouteRunActivityTest {
    /**
     * Each test gets a new activity that is already set up.
     */
    private final RouteRunActivity activity = Robolectric.buildActivity(RouteRunActivity.class).setup().get();

    @Test
    public void startsASavedRoute() {
        // A three-point route is written straight into the Route table, skipping the drawing
        // screen.
        ContentValues values = new ContentValues();
        values.put("name", "环线");
        values.put("points_json", "[[117.0,36.0],[117.001,36.0],[117.0,36.0]]");
        values.put("created_at", 1L);
        LocationDatabase db = new LocationDatabase(activity);
        db.getWritableDatabase().insert("Route", null, values);
        db.close();
        // The bike speed setting is committed before onResume so the screen reads it. The engine
        // speed must then be 8.5, which shows the third speed choice uses this setting.
        AppPrefs.prefs.edit().putString("setting_bike", "8.5").commit();
        // Calling onResume by hand reloads the route list, so the row inserted after setup
        // appears.
        activity.onResume();
        ((RadioButton) activity.routeGroup.getChildAt(0)).setChecked(true);
        ((RadioButton) activity.speedGroup.getChildAt(2)).setChecked(true);
        activity.loopsInput.setText("4");
        activity.startRoute();

        ServiceController<MockLocationService> service = ServiceRunner.deliver(null);
        try {
            // The engine is a static filled in asynchronously by the service, so the test waits
            // for it instead of asserting right away.
            await("the route", () -> MockLocationService.engine != null && MockLocationService.engine.player.points != null);
            assertEquals(3, MockLocationService.engine.player.points.size());
            assertEquals(8.5, MockLocationService.engine.player.speed, 1e-9);
            assertEquals(4, MockLocationService.engine.player.loops);
            assertTrue(MockLocationService.engine.clock.ticking());
        } finally {
            // Destroying in finally stops the service even when an assert fails, so a running
            // engine doesn't carry over into later tests.
            service.destroy();
        }
    }

    @Test
    public void nothingChosenOrBadNumbersStartNothing() {
        // With no route chosen, startRoute only shows a toast.
        activity.startRoute();
        assertEquals("请先选择一条路线", ShadowToast.getTextOfLatestToast());
        activity.lngInput.setText("117.0");
        activity.latInput.setText("北纬");
        activity.startPoint();
        assertEquals("请输入有效的经纬度", ShadowToast.getTextOfLatestToast());
        // A latitude that isn't a number is refused before any service starts, and no started
        // service is found.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        activity.latInput.setText("36.5");
        activity.startPoint();
        // A valid pair starts the service with 36.5 as LAT_VALUE and also records the point in
        // history.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(36.5, started.getDoubleExtra("LAT_VALUE", 0), 1e-9);
        LocationDatabase db = new LocationDatabase(activity);
        assertEquals(117.0, db.listHistory().get(0).bdLongitude, 1e-9);
        db.close();
    }
}
