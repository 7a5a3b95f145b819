/*
 * Lets the user draw a route by tapping a map, and shows its point count and length. The raw taps
 * live in points, where each entry is an array holding two coordinates at index 0 and 1.
 * refreshStats pushes those points to the map view and measures the route from buildPoints, which
 * appends a closing point when the closed switch is on. Saved state is restored at the end of
 * onCreate, after the views exist, and the map view's lifecycle follows the activity's resume,
 * pause and destroy. Buttons report through RouteClickListener with an index, and the switch
 * reports through ClosedSwitchListener.
 */
package cn.ixtaro.run;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;

import core.ClosedSwitchListener;
import core.MapPickerView;
import core.MapTapListener;
import core.RouteClickListener;
import core.RouteStore;
import core.UiFactory;

public final class RouteDrawActivity extends Activity {
    public static final int INITIAL_STATE = 0;

    public UiFactory views;

    public MapPickerView mapView;

    /**
     * Holds the taps exactly as placed and never the closing point, which buildPoints adds only to
     * a copy.
     */
    public JSONArray points = new JSONArray();

    /**
     * Only written from saved state here; it is saved and restored with the points so it survives
     * recreation.
     */
    public String routeName = "我的路线";

    public TextView statsText;

    public Switch closedSwitch;

    public Button saveButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new UiFactory(this);
        LinearLayout root = views.column();
        root.setBackgroundColor(0xfff5f7f4);

        LinearLayout top = views.row();
        top.setPadding(views.dp(18), views.dp(10), views.dp(18), views.dp(10));
        top.addView(views.iconButton("back", new RouteClickListener(this, 0)));
        TextView title = views.label("百度地图绘制", 20, 0xff183d32);
        // A width of 0 with weight 1 lets the title take the space left between the back button
        // and the right-hand buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(views.dp(14));
        top.addView(title, params);
        top.addView(views.textButton("撤销", new RouteClickListener(this, 1)));
        top.addView(views.iconButton("search", new RouteClickListener(this, 2)));
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, views.dp(72)));

        FrameLayout mapFrame = new FrameLayout(this);
        // The map tap listener is built with index 3 and this activity.
        mapView = new MapPickerView(this, new MapTapListener(3, this));
        mapFrame.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView hint = views.label("点击地图绘制路线", 14, 0xffffffff);
        hint.setPadding(views.dp(19), views.dp(12), views.dp(19), views.dp(12));
        hint.setBackground(views.roundRect(0xe6183d32, 14));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        hintParams.topMargin = views.dp(14);
        mapFrame.addView(hint, hintParams);
        // A height of 0 with weight 1 gives the map all the vertical space the top bar and the
        // bottom panel leave.
        root.addView(mapFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout panel = views.column();
        panel.setPadding(views.dp(18), views.dp(15), views.dp(18), views.dp(18));
        panel.setBackground(views.roundRect(0xfff5f7f4, 24));
        LinearLayout stats = views.row();
        statsText = views.caption("");
        views.addWeighted(stats, statsText);
        closedSwitch = new Switch(this);
        closedSwitch.setText("闭合路线");
        closedSwitch.setTextSize(12);
        closedSwitch.setTextColor(0xff183d32);
        // On a first launch there is no saved state, so the switch starts checked; after
        // recreation it takes the saved value, which defaults to true if the key is missing.
        closedSwitch.setChecked(savedInstanceState == null || savedInstanceState.getBoolean("closed", true));
        // The listener is attached after setChecked, so setting the initial value does not fire
        // it.
        closedSwitch.setOnCheckedChangeListener(new ClosedSwitchListener(this, 0));
        stats.addView(closedSwitch);
        views.add(panel, stats);
        LinearLayout actions = views.row();
        views.addWeighted(actions, views.secondaryButton("清除重画", new RouteClickListener(this, 3)));
        saveButton = views.primaryButton("保存路线", new RouteClickListener(this, 4));
        views.addWeighted(actions, saveButton);
        panel.addView(actions);
        root.addView(panel);
        setContentView(root);
        views.applyInsets(root);

        // Restoring happens after the views are built because refreshStats returns early while
        // mapView or statsText is null.
        if (savedInstanceState != null) {
            routeName = savedInstanceState.getString("name", "我的路线");
            try {
                // If parsing fails, points keeps the empty array from its initializer, while the
                // route name has already been restored.
                points = new JSONArray(savedInstanceState.getString("points", "[]"));
            } catch (Exception ignored) {
            }
        }
        // Draws any restored points and sets the save button's enabled state before the first
        // frame.
        refreshStats();
        // Posted to the map view's queue, so it runs on the main thread after onCreate has
        // returned.
        mapView.post(new RouteClickListener(this, 5));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // mapView is set only in onCreate; the null checks keep these lifecycle callbacks from
        // failing if it was never assigned.
        if (mapView != null) {
            mapView.resume();
        }
    }

    @Override
    public final void onPause() {
        if (mapView != null) {
            // The map is paused, and below destroyed, before the superclass call, so the
            // activity's own teardown runs after the map's.
            mapView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (mapView != null) {
            mapView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Points are stored as their JSON text and parsed back in onCreate.
        outState.putString("points", points.toString());
        outState.putString("name", routeName);
        outState.putBoolean("closed", closedSwitch.isChecked());
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the entries into a new array, so a closing point added here never reaches the raw
     * points. The copied entries are the same inner arrays, not duplicates. With fewer than two
     * points, or with the switch off or not yet created, the copy is returned unchanged.
     */
    public final JSONArray buildPoints() {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < points.length(); i += 1) {
            copy.put(points.opt(i));
        }
        // A closed route ends at its first point unless it already does
        if (closedSwitch != null && closedSwitch.isChecked() && copy.length() > 1) {
            JSONArray first = copy.optJSONArray(0);
            JSONArray last = copy.optJSONArray(copy.length() - 1);
            // Coordinates within 1e-7 count as equal. For example, a first point [116.3, 39.9] and
            // a last point [116.30000005, 39.9] differ by 5e-8, so no closing point is appended.
            if (Math.abs(first.optDouble(0) - last.optDouble(0)) > 0.0000001d
                    || Math.abs(first.optDouble(1) - last.optDouble(1)) > 0.0000001d) {
                copy.put(first);
            }
        }
        return copy;
    }

    /**
     * Returns early until both views exist. The map receives the raw points, while the length
     * shown comes from the closed copy, so a closed route's figure includes the leg back to the
     * start. For example, 3 points measuring 1234 m display as "3 个路线点  ·  1.23 km".
     */
    public final void refreshStats() {
        if (mapView == null || statsText == null) {
            return;
        }
        mapView.setRoute(points, false);
        statsText.setText(String.format(Locale.CHINA, "%d 个路线点  ·  %.2f km", points.length(), RouteStore.distanceMeters(buildPoints()) / 1000d));
        if (saveButton != null) {
            // Saving needs at least two raw points and at least 5 m of measured length, measured
            // on the closed copy when the switch is on.
            saveButton.setEnabled(points.length() >= 2 && RouteStore.distanceMeters(buildPoints()) >= 5d);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes 7 and 8 are forwarded to the map view; any other result is left to
        // the superclass.
        if (requestCode == 7 || requestCode == 8) {
            if (mapView != null) {
                mapView.onPermissionResult();
            }
        }
    }
}
