/*
 * Stand-in for the map: the real map renderer cannot be had here. A plain view that draws a light
 * background, the route's legs and points around a centre at a fixed scale, and turns a tap into
 * BD-09 lng/lat for the route screen. resume and pause set and clear the map_active crash marker.
 */
package core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;

/**
 * Screen and map positions share one linear mapping: the view centre is (centerLng, centerLat), x
 * grows with longitude, y shrinks with latitude, and each pixel is SCALE degrees. onDraw and
 * onTouchEvent apply it in opposite directions, so a tapped point is drawn back under the finger.
 */
public final class MapPickerView extends View {
    /** Degrees per pixel, on both axes. */
    private static final double SCALE = 0.00001;

    /**
     * onTouchEvent calls this without a null check, so the constructor must be given a listener.
     */
    public final MapTapListener listener;
    public double centerLng = 117.027707;
    public double centerLat = 36.667662;
    /**
     * Each element must be a [lng, lat] array, because setRoute and onDraw call methods on
     * optJSONArray(i) directly.
     */
    public JSONArray route = new JSONArray();

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapPickerView(Context context, MapTapListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xffdfe8d8);
        line.setColor(0xff2f7d5b);
        line.setStrokeWidth(6f);
        dot.setColor(0xffc0392b);
    }

    /**
     * Keeps the caller's array itself, not a copy, so later puts into it show up at the next draw.
     * With fit, it centres on the plain average of the points: [[117.0,36.0],[117.2,36.2]] gives
     * 117.1, 36.1. An empty array keeps the old centre.
     */
    public void setRoute(JSONArray points, boolean fit) {
        route = points;
        if (fit && points.length() > 0) {
            double lng = 0;
            double lat = 0;
            for (int i = 0; i < points.length(); i++) {
                lng += points.optJSONArray(i).optDouble(0);
                lat += points.optJSONArray(i).optDouble(1);
            }
            centerLng = lng / points.length();
            centerLat = lat / points.length();
        }
        invalidate();
    }

    public void moveTo(double lng, double lat) {
        centerLng = lng;
        centerLat = lat;
        invalidate();
    }

    public void resume() {
        marker(true);
    }

    public void pause() {
        marker(false);
    }

    /**
     * Only the route is dropped; the centre stays as it was.
     */
    public void destroy() {
        route = new JSONArray();
    }

    /** Centres on the last known location once the location permission is granted. */
    public void onPermissionResult() {
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = getContext().getSystemService(LocationManager.class);
        // GPS is tried first and network second; when neither has a location, the centre is left
        // unchanged.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (last != null) moveTo(last.getLongitude(), last.getLatitude());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting counts as a tap, so a press or a drag adds nothing, and every
        // event is consumed. In a 1000×800 view, a tap at (600, 300) gives centerLng + 100 ×
        // 0.00001 and centerLat + 0.001, since screen y grows downward.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onTap(centerLng + (event.getX() - getWidth() / 2f) * SCALE,
                    centerLat - (event.getY() - getHeight() / 2f) * SCALE);
            // Keeps the view's click and accessibility handling in step with this custom touch
            // handling.
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float previousX = 0;
        float previousY = 0;
        // Each point gets a 10 px dot and is joined to the previous one, so the first point has
        // only a dot; previousX/Y are set at the end of each pass for the next leg.
        for (int i = 0; i < route.length(); i++) {
            JSONArray point = route.optJSONArray(i);
            float x = (float) (getWidth() / 2f + (point.optDouble(0) - centerLng) / SCALE);
            float y = (float) (getHeight() / 2f - (point.optDouble(1) - centerLat) / SCALE);
            if (i > 0) canvas.drawLine(previousX, previousY, x, y, line);
            canvas.drawCircle(x, y, 10f, dot);
            previousX = x;
            previousY = y;
        }
    }

    /**
     * Writes to the same preferences file that StartupDiagnostics.recordError uses; apply saves in
     * the background, unlike the commit there.
     */
    private void marker(boolean active) {
        getContext().getSharedPreferences("ixtaro_startup_diagnostics", Context.MODE_PRIVATE).edit().putBoolean("map_active", active).apply();
    }
}
