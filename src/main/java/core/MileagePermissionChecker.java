/*
 * Distance maths: the ellipsoidal distance between two points, written into out[0], as Android's
 * Location.distanceBetween computes it.
 */
package core;

import android.location.Location;

public final class MileagePermissionChecker {
    public static void computeDistance(double lat1, double lng1, double lat2, double lng2, float[] out) {
        Location.distanceBetween(lat1, lng1, lat2, lng2, out);
    }
}
