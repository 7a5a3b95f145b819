/*
 * The start job: the application comes up from the manifest, runs its startup diagnostics and
 * installs the crash handler, and the launcher screen opens.
 */
package cn.ixtaro.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AppPrefs;
import core.CrashHandler;
import core.StartupDiagnostics;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void applicationStartsAndLauncherOpens() {
        IxtaroApplication app = (IxtaroApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getSharedPreferences("ixtaro_prefs", 0), AppPrefs.prefs);
        assertTrue(Robolectric.buildActivity(RouteRunActivity.class).setup().get().statusText.getText().length() > 0);
    }

    @Test
    public void diagnosticsAndCrashHandler() {
        IxtaroApplication app = (IxtaroApplication) RuntimeEnvironment.getApplication();
        SharedPreferences diagnostics = app.getSharedPreferences("ixtaro_startup_diagnostics", 0);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        try {
            // Same version with a map marker left from a crash: a map crash is suspected.
            diagnostics.edit().putInt("diagnostics_version", 1).putBoolean("map_fault", true).commit();
            StartupDiagnostics.diagnosticsInstalled = false;
            app.onCreate();
            assertTrue(StartupDiagnostics.mapCrashSuspected);

            // A new version clears the markers and labels an untagged error.
            diagnostics.edit().putInt("diagnostics_version", 0).putBoolean("map_active", true)
                    .putString("last_error", "old").remove("error_version").commit();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
            StartupDiagnostics.diagnosticsInstalled = false;
            app.onCreate();
            assertFalse(StartupDiagnostics.mapCrashSuspected);
            assertFalse(diagnostics.getBoolean("map_active", true));
            assertFalse(diagnostics.getBoolean("map_fault", true));
            assertEquals("升级前版本", diagnostics.getString("error_version", ""));

            // The crash handler records the error, marks the map fault, and hands the error on.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);
            diagnostics.edit().putBoolean("map_active", true).commit();
            RuntimeException boom = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn.get());
            assertTrue(diagnostics.getString("last_error", "").contains("boom"));
            assertEquals("1", diagnostics.getString("error_version", ""));
            assertTrue(diagnostics.getBoolean("map_fault", false));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
