/*
 * The route screen's actions: 0 back, 1 undo the last point, 2 search ("经度,纬度" centres the
 * map), 3 clear, 4 save the route under a name and close, 5 (posted after onCreate) fit the map to
 * restored points and ask for the location permission (request code 7) when it is missing.
 */
package core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;

import cn.ixtaro.run.RouteDrawActivity;

/**
 * The constructor's index decides what run does, and onClick simply calls run. The same type can
 * therefore serve both as a button listener and as a posted Runnable.
 */
public final class RouteClickListener implements View.OnClickListener, Runnable {
    public final RouteDrawActivity activity;
    public final int index;

    public RouteClickListener(RouteDrawActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        run();
    }

    @Override
    public void run() {
        switch (index) {
            case 0:
                activity.finish();
                break;
            case 1:
                // Undo on an empty route removes nothing but still refreshes the stats.
                if (activity.points.length() > 0) {
                    activity.points.remove(activity.points.length() - 1);
                }
                activity.refreshStats();
                break;
            case 2:
                ask("搜索位置", "经度,纬度", "", this::search);
                break;
            case 3:
                // Replaces the array with a new one rather than emptying it; any object still
                // holding the old array keeps its points.
                activity.points = new JSONArray();
                activity.refreshStats();
                break;
            case 4:
                ask("保存路线", "路线名称", activity.routeName, this::save);
                break;
            // Every index other than 0–4 lands here, which is action 5.
            default:
                if (activity.points.length() > 0) {
                    // fit centres the map on the average of the restored points.
                    activity.mapView.setRoute(activity.points, true);
                }
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
                }
        }
    }

    private void search(String text) {
        // A full-width comma is turned into an ASCII one first, so "117.02，36.66" also works.
        // Fewer than two parts or bad numbers throw RuntimeExceptions, caught below to show the
        // format hint. Parts after the second are ignored.
        String[] parts = text.replace('，', ',').split(",");
        try {
            activity.mapView.moveTo(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            Toast.makeText(activity, "请按“经度,纬度”输入", Toast.LENGTH_SHORT).show();
        }
    }

    private void save(String name) {
        // A blank name keeps the current routeName; the route is saved in that case too.
        if (!name.trim().isEmpty()) {
            activity.routeName = name.trim();
        }
        ContentValues values = new ContentValues();
        values.put("name", activity.routeName);
        values.put("points_json", activity.buildPoints().toString());
        // created_at holds epoch milliseconds.
        values.put("created_at", System.currentTimeMillis());
        // A new helper is opened for each save and closed right after the insert.
        LocationDatabase db = new LocationDatabase(activity);
        db.getWritableDatabase().insert("Route", null, values);
        db.close();
        Toast.makeText(activity, "路线已保存", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Shows a one-field dialog prefilled with text. then runs only on the positive button and gets
     * the raw, untrimmed text; cancel does nothing.
     */
    private void ask(String title, String hint, String text, java.util.function.Consumer<String> then) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setText(text);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> then.accept(input.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }
}
