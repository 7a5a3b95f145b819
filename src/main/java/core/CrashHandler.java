/*
 * The process-wide uncaught-exception handler: records the crash, marks a map fault when the map
 * was on screen (map_active), then hands the error on to the handler it replaced.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;

    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            StartupDiagnostics.recordError(context, "crash", error);
            SharedPreferences diagnostics = context.getSharedPreferences("ixtaro_startup_diagnostics", Context.MODE_PRIVATE);
            if (diagnostics.getBoolean("map_active", false)) {
                diagnostics.edit().putBoolean("map_fault", true).commit();
            }
        } catch (Throwable ignored) {
        }
        previous.uncaughtException(thread, error);
    }
}
