/*
 * Runs one start intent on the controller's thread. It adopts the intent's task (adopt_task) as
 * the controller's task and saves it for a later continue; for a ROUTE task it copies the route
 * values from the task onto the intent, where handleCommand reads them. Then it hands the intent
 * to the service and (re)starts the poll and refresh runnables.
 */
package core;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandTask implements Runnable {
    public final MockController controller;
    public final Intent intent;

    public CommandTask(MockController controller, Intent intent, int index) {
        this.controller = controller;
        this.intent = intent;
    }

    @Override
    public void run() {
        String raw = intent.getStringExtra("adopt_task");
        if (raw != null) {
            try {
                JSONObject task = new JSONObject(raw);
                controller.task = task;
                controller.startTime = System.currentTimeMillis();
                AppPrefs.prefs.edit().putString("saved_task", raw).apply();
                if ("com.ixtaro.mock.ROUTE".equals(intent.getAction())) {
                    JSONArray points = task.optJSONArray("points");
                    intent.putExtra("points_json", points == null ? null : points.toString())
                            .putExtra("route_speed", task.optDouble("route_speed", 3.8))
                            .putExtra("route_loops", task.optInt("route_loops", 10))
                            .putExtra("route_float", task.optBoolean("route_float", false))
                            .putExtra("resume_meters", task.optDouble("resume_meters", 0.0));
                }
            } catch (JSONException ignored) {
            }
        }
        controller.context.handleCommand(intent);
        controller.handler.removeCallbacks(controller.pollRunnable);
        controller.handler.removeCallbacks(controller.refreshRunnable);
        controller.handler.postDelayed(controller.pollRunnable, 1000);
        controller.handler.postDelayed(controller.refreshRunnable, 1000);
    }
}
