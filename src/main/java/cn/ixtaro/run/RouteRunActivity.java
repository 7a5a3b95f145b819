/*
 * The main screen and the notification's target. It lists the routes drawn on RouteDrawActivity
 * and starts one as a ROUTE task with the chosen speed, loop count and speed float; it starts a
 * fixed point from a typed BD-09 longitude and latitude (kept in history), stops the simulation,
 * continues a saved task, shows whether the simulation runs, asks for the location and
 * notification permissions, and opens every other screen.
 */
package cn.ixtaro.run;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtaro.mock.DiagActivity;
import com.ixtaro.mock.HistoryActivity;
import com.ixtaro.mock.MockLocationService;
import com.ixtaro.mock.SettingsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import core.AppPrefs;
import core.GeoTransform;
import core.LocationDatabase;
import core.UiFactory;

public final class RouteRunActivity extends Activity {
    /**
     * Builds and lays out every widget of the screen, so it is created before any of them.
     */
    public UiFactory views;
    public TextView statusText;
    public RadioGroup routeGroup;
    public RadioGroup speedGroup;
    public EditText loopsInput;
    public CheckBox floatCheck;
    public EditText lngInput;
    public EditText latInput;
    public Button continueButton;

    /** The points_json of each listed route, by the id of its radio button. */
    public final ArrayList<String> routePoints = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new UiFactory(this);
        LinearLayout content = views.scrollContent();
        content.setBackgroundColor(0xfff5f7f4);
        views.add(content, views.heading("路线模拟"));
        statusText = views.caption("");
        views.add(content, statusText);

        LinearLayout routes = views.card();
        views.add(routes, views.label("已保存路线", 16, 0xff183d32));
        routeGroup = new RadioGroup(this);
        views.add(routes, routeGroup);
        speedGroup = new RadioGroup(this);
        speedGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (String speed : new String[]{"步行", "跑步", "驾驶"}) {
            RadioButton button = new RadioButton(this);
            button.setText(speed);
            speedGroup.addView(button);
        }
        ((RadioButton) speedGroup.getChildAt(1)).setChecked(true);
        views.add(routes, speedGroup);
        loopsInput = views.numberField("循环次数", InputType.TYPE_CLASS_NUMBER);
        loopsInput.setText("1");
        views.add(routes, loopsInput);
        floatCheck = new CheckBox(this);
        floatCheck.setText("速度浮动");
        views.add(routes, floatCheck);
        views.add(routes, views.primaryButton("开始路线模拟", view -> startRoute()));
        views.add(content, routes);

        LinearLayout manual = views.card();
        views.add(manual, views.label("定点模拟（百度坐标）", 16, 0xff183d32));
        lngInput = views.numberField("经度", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        latInput = views.numberField("纬度", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        views.add(manual, lngInput);
        views.add(manual, latInput);
        views.add(manual, views.primaryButton("开始定点模拟", view -> startPoint()));
        views.add(content, manual);

        views.add(content, views.secondaryButton("停止模拟", view -> {
            MockLocationService.stop(this);
            refresh();
        }));
        continueButton = views.secondaryButton("继续上次任务", view -> continueTask());
        views.add(content, continueButton);
        views.add(content, views.textButton("绘制路线", view -> open(RouteDrawActivity.class)));
        views.add(content, views.textButton("历史记录", view -> open(HistoryActivity.class)));
        views.add(content, views.textButton("设置", view -> open(SettingsActivity.class)));
        views.add(content, views.textButton("自检", view -> open(DiagActivity.class)));
        views.add(content, views.textButton("反馈与退款咨询", view -> open(SupportActivity.class)));
        views.add(content, views.textButton("悬浮窗权限", view -> OverlayPermissionActivity.start(this)));
        setContentView(views.scroll(content));
        views.applyInsets(content);

        // Only the permissions not yet granted are requested, all in one request with code 1; when
        // every one is granted nothing is asked.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both lists are rebuilt together on every resume, so routes drawn in the meantime appear
        // and each button's id stays tied to its points.
        routeGroup.removeAllViews();
        routePoints.clear();
        LocationDatabase db = new LocationDatabase(this);
        try (Cursor cursor = db.getReadableDatabase().query("Route", new String[]{"name", "points_json"},
                null, null, null, null, "created_at DESC")) {
            while (cursor.moveToNext()) {
                RadioButton button = new RadioButton(this);
                // Ids start at 1 because getCheckedRadioButtonId returns -1 when nothing is
                // checked. Example: the third row gets id 3 and its text sits at routePoints index
                // 2. Rows come newest first.
                button.setId(routePoints.size() + 1);
                button.setText(cursor.getString(0));
                routeGroup.addView(button);
                routePoints.add(cursor.getString(1));
            }
        }
        // The helper is closed only after the try block has closed the cursor.
        db.close();
        // Refreshing here picks up a simulation that was started or stopped on another screen or
        // from the floating control.
        refresh();
    }

    /** Shows whether the simulation runs, and offers to continue a saved task while it does not. */
    public final void refresh() {
        // The service's instance field is the only sign of a running simulation that this screen
        // reads.
        boolean running = MockLocationService.instance != null;
        statusText.setText(running ? "模拟运行中" : "模拟未运行");
        // Continue is offered only when nothing runs and a task was saved; CommandTask saves each
        // adopted task under saved_task.
        continueButton.setEnabled(!running && AppPrefs.prefs.contains("saved_task"));
    }

    public final void startRoute() {
        int chosen = routeGroup.getCheckedRadioButtonId();
        // Covers the -1 of an empty selection and any id of 0 or below.
        if (chosen <= 0) {
            Toast.makeText(this, "请先选择一条路线", Toast.LENGTH_SHORT).show();
            return;
        }
        // The three keys match the speed buttons by position, and 驾驶 reads setting_bike. Example:
        // 跑步 is index 1, so the speed is setting_run, or 3.6 when that setting is unset or
        // unreadable.
        String[] keys = {"setting_walk", "setting_run", "setting_bike"};
        double[] defaults = {1.2, 3.6, 10.0};
        int speed = speedGroup.indexOfChild(speedGroup.findViewById(speedGroup.getCheckedRadioButtonId()));
        int loops;
        try {
            // Zero or negative counts become 1. Empty text, non-numeric text and values outside
            // the int range throw, which also gives 1.
            loops = Math.max(1, Integer.parseInt(loopsInput.getText().toString().trim()));
        } catch (NumberFormatException e) {
            loops = 1;
        }
        try {
            // The millisecond time makes each task id distinct, and resume_meters 0.0 starts at
            // the route's beginning. Stored points text that is not a JSON array, or a failure
            // inside startTask, ends in the 路线数据无效 toast.
            JSONObject task = new JSONObject()
                    .put("id", "route-" + System.currentTimeMillis())
                    .put("mode", "ROUTE")
                    .put("points", new JSONArray(routePoints.get(chosen - 1)))
                    .put("route_speed", AppPrefs.getDouble(keys[speed], defaults[speed]))
                    .put("route_loops", loops)
                    .put("route_float", floatCheck.isChecked())
                    .put("resume_meters", 0.0);
            MockLocationService.startTask(this, task);
        } catch (Exception e) {
            Toast.makeText(this, "路线数据无效", Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    public final void startPoint() {
        double lng;
        double lat;
        try {
            lng = Double.parseDouble(lngInput.getText().toString().trim());
            lat = Double.parseDouble(latInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入有效的经纬度", Toast.LENGTH_SHORT).show();
            return;
        }
        // The WGS-84 point is kept only for the history row; the service itself is given the typed
        // BD-09 values.
        double[] wgs = GeoTransform.transform(lng, lat);
        LocationDatabase db = new LocationDatabase(this);
        // The name shows the values as parsed doubles, so a typed 116.40 appears as 116.4.
        db.saveHistory("定点 " + lng + ", " + lat, wgs[0], wgs[1], lng, lat);
        db.close();
        MockLocationService.startManual(this, lng, lat, AppPrefs.getDouble("setting_altitude", 55.0));
        refresh();
    }

    public final void continueTask() {
        try {
            // With no saved_task the text "{}" parses to an empty task that still goes to
            // startTask; the toast shows only when parsing or startTask throws.
            MockLocationService.startTask(this, new JSONObject(AppPrefs.prefs.getString("saved_task", "{}")));
        } catch (Exception e) {
            Toast.makeText(this, "没有可继续的任务", Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    /**
     * Every secondary screen opens through this helper as a plain explicit intent that carries no
     * extras.
     */
    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }
}
