/*
 * Access to the system's LocationManager for the test providers: enabling one, and injecting a
 * fix as a complete Location. distanceMeters measures a [[lng,lat],…] route leg by leg.
 */
package core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONArray;

/**
 * setEnabled and pushFix work only for providers already added with addTestProvider, and they
 * throw when one is missing; LocationProvider.run catches that per provider.
 */
public final class RouteStore {
    public final LocationManager service;

    public MockController controller;

    public RouteStore(Context context) {
        service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setEnabled(String provider, boolean enabled) {
        service.setTestProviderEnabled(provider, enabled);
    }

    public void pushFix(String provider, LocationFix fix) {
        // Every field of the fix is copied. Time and elapsed realtime must both be set, because
        // LocationManager rejects an incomplete test location.
        Location location = new Location(provider);
        location.setLatitude(fix.latitude);
        location.setLongitude(fix.longitude);
        location.setAltitude(fix.altitude);
        location.setBearing(fix.bearing);
        location.setSpeed(fix.speed);
        location.setAccuracy(fix.accuracy);
        location.setTime(fix.time);
        location.setElapsedRealtimeNanos(fix.elapsedNanos);
        location.setMock(fix.mock);
        // The satellite count travels in the extras under "satellites".
        Bundle extras = new Bundle();
        extras.putInt("satellites", fix.satellites);
        location.setExtras(extras);
        service.setTestProviderLocation(provider, location);
    }

    /** Sum of the legs between consecutive [lng,lat] points. */
    public static double distanceMeters(JSONArray points) {
        double total = 0;
        float[] leg = new float[1];
        for (int i = 0; i + 1 < points.length(); i++) {
            JSONArray from = points.optJSONArray(i);
            JSONArray to = points.optJSONArray(i + 1);
            // distanceBetween takes latitude first, so index 1 comes before index 0. With fewer
            // than two points the loop never runs and the total is 0.
            Location.distanceBetween(from.optDouble(1), from.optDouble(0), to.optDouble(1), to.optDouble(0), leg);
            total += leg[0];
        }
        return total;
    }
}
