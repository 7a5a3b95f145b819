/*
 * What the map calls on a tap: the tapped point is appended to the route as [lng, lat] (BD-09)
 * and the stats are refreshed.
 */
package core;

import org.json.JSONArray;
import org.json.JSONException;

import cn.ixtaro.run.RouteDrawActivity;

public final class MapTapListener {
    public final RouteDrawActivity activity;

    public MapTapListener(int index, RouteDrawActivity activity) {
        this.activity = activity;
    }

    public void onTap(double lng, double lat) {
        try {
            activity.points.put(new JSONArray().put(lng).put(lat));
        } catch (JSONException ignored) {
            return;
        }
        activity.refreshStats();
    }
}
