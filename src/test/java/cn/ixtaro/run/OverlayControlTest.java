/*
 * The overlay jobs: the permission screen follows the live permission and opens the system's
 * setting, and with overlays allowed the floating control pauses, resumes and stops a running
 * simulation and takes its window away when destroyed.
 */
package cn.ixtaro.run;

import static com.ixtaro.mock.ServiceRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixtaro.mock.MockLocationService;
import com.ixtaro.mock.ServiceRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import core.LocationProvider;

/**
 * Runs under Robolectric: the overlay permission, started activities and services, and the window
 * manager's views are read through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionScreenFollowsThePermission() {
        // The permission is turned off before the screen is built, so its first status must read
        // as not allowed.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<OverlayPermissionActivity> controller = Robolectric.buildActivity(OverlayPermissionActivity.class).setup();
        OverlayPermissionActivity screen = controller.get();
        assertTrue(screen.statusText.getText().toString().startsWith("未允许"));
        assertEquals("前往授权", screen.authButton.getText().toString());
        screen.authButton.performClick();
        // The authorisation click must launch the system's overlay-permission settings for this
        // package. The next started activity is checked to confirm it.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:cn.ixtaro.run", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The permission changes only in the shadow, so the pause and resume cycle is what lets
        // the same screen pick up the new state. The views kept from before are checked again.
        controller.pause().resume();
        assertTrue(screen.statusText.getText().toString().startsWith("已允许"));
        assertEquals("管理悬浮窗权限", screen.authButton.getText().toString());
        // The path goes content root, then its first child, then that child's first child, which
        // is taken as the top bar. Its first child should close the screen. Any change to the
        // screen's view nesting breaks this path.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void floatingControlPausesResumesAndStops() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // This starts a two-point ROUTE task about 0.9 km long, along latitude 36 from longitude
        // 117.0 to 117.01.
        MockLocationService.startTask(app, new JSONObject().put("id", "f1").put("mode", "ROUTE")
                .put("points", new JSONArray("[[117.0,36.0],[117.01,36.0]]")).put("route_speed", 20.0));
        ServiceController<MockLocationService> simulation = ServiceRunner.deliver(null);
        Intent[] floating = new Intent[1];
        // The one-element array lets the polling lambda keep the intent it found, since a lambda
        // can't assign a local variable.
        await("the floating control", () -> (floating[0] = shadowOf(app).getNextStartedService()) != null);
        ServiceController<FloatingControlService> control = Robolectric.buildService(FloatingControlService.class, floating[0]).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // With overlays allowed, creating the control must add exactly one view, its floating
        // window, to the window manager.
        assertEquals(1, windows.getViews().size());
        LocationProvider engine = MockLocationService.engine;
        // The test waits until the route has really moved, so the pause below has progress to
        // freeze.
        await("the route", () -> engine.player.walkedMeters > 0);

        control.get().pauseButton.performClick();
        assertEquals("已暂停", control.get().statusText.getText().toString());
        double held = engine.player.walkedMeters;
        // During 400 ms a running engine would move, so an exact match shows the pause holds.
        Thread.sleep(400);
        assertEquals(held, engine.player.walkedMeters, 0);
        control.get().pauseButton.performClick();
        assertEquals("暂停", control.get().pauseButton.getText().toString());
        // The second click resumes the route: the label goes back to 暂停 and the distance must grow
        // again.
        await("the route to go on", () -> engine.player.walkedMeters > held);

        // The floating window's third child is taken as the stop control. This depends on the
        // window's child order.
        control.get().window.getChildAt(2).performClick();
        assertEquals(MockLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping through the floating control also marks the simulation as not resumable.
        assertFalse(simulation.get().controller.resumable);
        simulation.destroy();
        control.destroy();
        // Destroying the control service must remove its window, leaving the window manager empty.
        assertTrue(windows.getViews().isEmpty());
    }
}
