/*
 * Startup-diagnostics state shared by the application and the crash handler, and recordError,
 * which keeps the last error with the version it happened under in "ixtaro_startup_diagnostics".
 */
package core;

import android.content.Context;

public final class StartupDiagnostics {
    public static boolean diagnosticsInstalled = false;

    public static volatile boolean mapCrashSuspected = false;

    /**
     * Stores where the error happened and what it was, tagged with the installed versionCode; the
     * tag stays empty when the version cannot be read. commit is synchronous because a crash may
     * end the process right after this call.
     */
    public static void recordError(Context context, String where, Throwable error) {
        String version = "";
        try {
            version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception ignored) {
        }
        context.getSharedPreferences("ixtaro_startup_diagnostics", Context.MODE_PRIVATE).edit()
                .putString("last_error", where + ": " + error)
                .putString("error_version", version)
                .commit();
    }
}
