/*
 * The route-drawing job: taps on the map make a route, the stats and the save rule follow it, and
 * a saved route is what the main screen lists.
 */
package cn.ixtaro.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import core.RouteStore;

@RunWith(RobolectricTestRunner.class)
public class RouteDrawActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final ActivityController<RouteDrawActivity> controller = Robolectric.buildActivity(RouteDrawActivity.class).setup();
    private final RouteDrawActivity activity = controller.get();

    /**
     * A tap is a down and an up at the same spot. In these tests each such pair adds one route
     * point.
     */
    private void tap(float x, float y) {
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Answers the dialog the last button opened with the given text. */
    private static EditText dialogInput() {
        // The latest dialog's custom view is taken to be its text field. The cast fails if a
        // dialog shows any other view.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * The text is typed and the positive button pressed. Then the main looper is idled, so work
     * posted by the click finishes before the asserts.
     */
    private static void answer(String text) {
        dialogInput().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapThreePointsAndSave() throws Exception {
        tap(100, 100);
        tap(200, 100);
        tap(200, 200);
        assertEquals(3, activity.points.length());
        assertTrue(activity.statsText.getText().toString().startsWith("3 个路线点"));
        activity.saveButton.performClick();
        // The save dialog opens already filled with the default name 我的路线.
        assertEquals("我的路线", dialogInput().getText().toString());
        answer("晨跑");
        assertTrue(activity.isFinishing());

        // A new main screen is built to show that the saved route comes back from storage.
        RouteRunActivity main = Robolectric.buildActivity(RouteRunActivity.class).setup().get();
        assertEquals(1, main.routeGroup.getChildCount());
        assertEquals("晨跑", ((RadioButton) main.routeGroup.getChildAt(0)).getText().toString());
        JSONArray saved = new JSONArray(main.routePoints.get(0));
        // The closed switch is left at its default, so the route is saved as the three taps plus
        // the first point again. That makes 4 entries, with the last equal to the first.
        assertEquals(4, saved.length());
        assertEquals(saved.getJSONArray(0).toString(), saved.getJSONArray(3).toString());
    }

    @Test
    public void closedLengthAndSaveRule() throws Exception {
        // A single point isn't enough to save.
        activity.points = new JSONArray("[[117.0,36.0]]");
        activity.refreshStats();
        assertFalse(activity.saveButton.isEnabled());

        // Two points about 3 m apart: 6 m with the closing leg, 3 m without.
        activity.points.put(new JSONArray("[117.0,36.000027]"));
        activity.refreshStats();
        String closed = activity.statsText.getText().toString();
        assertTrue(activity.saveButton.isEnabled());
        // With the route closed, buildPoints adds the first point at the end. The closing leg then
        // doubles the 3 m distance to 6 m.
        assertEquals(2 * RouteStore.distanceMeters(activity.points), RouteStore.distanceMeters(activity.buildPoints()), 1e-6);
        activity.closedSwitch.setChecked(false);
        assertNotEquals(closed, activity.statsText.getText().toString());
        // Left open, the same two points no longer allow saving. Closed, they could be saved.
        assertFalse(activity.saveButton.isEnabled());

        // Here index 1 removes one point (2 becomes 1) and index 3 clears them all. The stats then
        // show 0 points.
        new core.RouteClickListener(activity, 1).onClick(null);
        assertEquals(1, activity.points.length());
        new core.RouteClickListener(activity, 3).onClick(null);
        assertEquals(0, activity.points.length());
        assertTrue(activity.statsText.getText().toString().startsWith("0 个路线点"));
    }

    @Test
    public void searchRecreateAndMapMarker() {
        // Index 2 opens the search dialog, which takes "longitude, latitude" and moves the map's
        // centre there.
        new core.RouteClickListener(activity, 2).onClick(null);
        answer("116.404, 39.915");
        assertEquals(116.404, activity.mapView.centerLng, 1e-9);
        new core.RouteClickListener(activity, 2).onClick(null);
        // Input that doesn't parse only shows the hint toast. The centre stays at the latitude set
        // just before, 39.915.
        answer("abc");
        assertEquals("请按“经度,纬度”输入", ShadowToast.getTextOfLatestToast());
        assertEquals(39.915, activity.mapView.centerLat, 1e-9);

        // While the map screen is active, map_active is true in the diagnostics preferences. It is
        // expected to be false again after the pause.
        assertTrue(activity.getSharedPreferences("ixtaro_startup_diagnostics", 0).getBoolean("map_active", false));
        tap(10, 10);
        tap(90, 10);
        activity.closedSwitch.setChecked(false);
        activity.routeName = "夜跑";
        // After recreation, the points, the route name and the switch state must all survive.
        RouteDrawActivity recreated = controller.recreate().get();
        assertEquals(2, recreated.points.length());
        assertEquals("夜跑", recreated.routeName);
        assertFalse(recreated.closedSwitch.isChecked());
        controller.pause();
        assertFalse(recreated.getSharedPreferences("ixtaro_startup_diagnostics", 0).getBoolean("map_active", true));
    }
}
