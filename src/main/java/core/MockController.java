/*
 * The service's task state: the task it runs (saved in AppPrefs as "saved_task" so it can be
 * continued), the single command thread, and two main-thread runnables that each run once a
 * second: pollRunnable stops the service when a route is done, refreshRunnable stores the task's
 * progress and posts its notification (tag = task id, id 821).
 */
package core;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;

import com.ixtaro.mock.MockLocationService;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MockController {
    public final MockLocationService context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile JSONObject task;
    public volatile long startTime;
    public volatile boolean stopped;
    /** True until the user stops the simulation or the route is done. */
    public volatile boolean resumable = true;
    /** The last fix the engine injected, as FixListener reports it. */
    public volatile LocationFix lastFix;

    public final Runnable pollRunnable = this::poll;
    public final Runnable refreshRunnable = this::refresh;

    public MockController(MockLocationService context) {
        this.context = context;
    }

    private void poll() {
        LocationProvider engine = MockLocationService.engine;
        if (engine != null && engine.player.finished) {
            resumable = false;
            MockLocationService.stop(context);
            return;
        }
        handler.postDelayed(pollRunnable, 1000);
    }

    private void refresh() {
        LocationProvider engine = MockLocationService.engine;
        JSONObject current = task;
        if (engine != null && current != null) {
            try {
                current.put("resume_meters", engine.player.walkedMeters);
                current.put("last_point_json", new JSONArray().put(engine.player.longitude).put(engine.player.latitude).toString());
            } catch (JSONException ignored) {
            }
            AppPrefs.prefs.edit().putString("saved_task", current.toString()).apply();
            LocationFix fix = lastFix;
            Notification notification = new Notification.Builder(context, "ixtaro_location")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("模拟任务进行中")
                    .setContentText(String.format(Locale.CHINA, "已行进 %.2f km%s", engine.player.walkedMeters / 1000d,
                            fix == null ? "" : String.format(Locale.US, " · %.6f, %.6f", fix.latitude, fix.longitude)))
                    .setOnlyAlertOnce(true)
                    .build();
            context.getSystemService(NotificationManager.class).notify(current.optString("id"), 821, notification);
        }
        handler.postDelayed(refreshRunnable, 1000);
    }
}
