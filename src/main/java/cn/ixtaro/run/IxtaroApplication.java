/*
 * Runs once at process start. It points AppPrefs at the app's private preferences, then performs
 * one-time startup diagnostics. These compare a stored version with the installed versionCode to
 * decide whether an earlier map crash is suspected. It then installs CrashHandler around the
 * existing default handler and finally sets up XLog console and file logging. A failure while
 * setting up logging is recorded and does not stop startup.
 */
package cn.ixtaro.run;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.ConsolePrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import java.io.File;

import core.AppPrefs;
import core.CrashHandler;
import core.StartupDiagnostics;

public class IxtaroApplication extends Application {
    /**
     * Leaves XLog uninitialised when the external files directory is unavailable. Otherwise it
     * logs WARN and above to the console and to one fixed file that is never backed up. Log files
     * whose last change is older than 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms (three days) are
     * cleaned.
     */
    public final void initLogging() {
        File logDirectory = getExternalFilesDir("Logs");
        if (logDirectory == null) {
            return;
        }
        XLog.init(
                new LogConfiguration.Builder()
                        .logLevel(LogLevel.WARN)
                        .tag("示例应用")
                        .enableThreadInfo()
                        .enableStackTrace(2)
                        .enableBorder()
                        .build(),
                new Printer[]{
                        new ConsolePrinter(),
                        new FilePrinter.Builder(logDirectory.getPath())
                                .fileNameGenerator(new ChangelessFileNameGenerator("示例应用.log"))
                                .backupStrategy(new NeverBackupStrategy())
                                .cleanStrategy(new FileLastModifiedCleanStrategy(3 * 24 * 60 * 60 * 1000L))
                                .build()
                }
        );
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // 初始化SharedPreferences
        AppPrefs.prefs = getApplicationContext().getSharedPreferences("ixtaro_prefs", MODE_PRIVATE);
        // The static flag makes this block run at most once while StartupDiagnostics stays loaded.
        if (!StartupDiagnostics.diagnosticsInstalled) {
            StartupDiagnostics.diagnosticsInstalled = true;
            Context context = getApplicationContext();
            try {
                // If reading the package info or the preferences throws, the diagnostics are
                // skipped, but the crash handler below is still installed.
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                SharedPreferences diagnostics = context.getSharedPreferences("ixtaro_startup_diagnostics", MODE_PRIVATE);
                // With the default of 0, a first run takes the reset branch for any nonzero
                // versionCode, and so does every upgrade.
                if (diagnostics.getInt("diagnostics_version", 0) != versionCode) {
                    // A new version starts with cleared map crash markers
                    StartupDiagnostics.mapCrashSuspected = false;
                    SharedPreferences.Editor editor = diagnostics.edit()
                            .putInt("diagnostics_version", versionCode)
                            .putBoolean("map_active", false)
                            .putBoolean("map_fault", false);
                    // An error recorded under an older version with no version tag is labelled
                    // with a placeholder so it is not attributed to the new version.
                    if (!diagnostics.getString("last_error", "").isEmpty()
                            && diagnostics.getString("error_version", "").isEmpty()) {
                        editor.putString("error_version", "升级前版本");
                    }
                    // commit writes synchronously, so the reset markers are on disk before startup
                    // continues.
                    editor.commit();
                } else {
                    // On the same version, either marker still true from an earlier run makes a
                    // map crash suspected.
                    StartupDiagnostics.mapCrashSuspected = diagnostics.getBoolean("map_active", false)
                            || diagnostics.getBoolean("map_fault", false);
                }
            } catch (Exception ignored) {
            }
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The handler is only replaced when a default one already exists, and CrashHandler is
            // given that previous handler along with the application context.
            if (previousHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, previousHandler));
            }
        }

        try {
            initLogging();
        } catch (RuntimeException | LinkageError error) {
            StartupDiagnostics.recordError(this, "logging-init", error);
        }
    }
}
