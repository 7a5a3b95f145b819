/*
 * Coordinate conversion for injection: the map's BD-09 point goes to GCJ-02, then to WGS-84 by
 * the one-step inverse of the GCJ-02 offset (the offset is evaluated at the GCJ-02 point itself).
 */
package core;

public final class GeoTransform {
    /**
     * Scales a coordinate in degrees for the BD-09 sine and cosine corrections.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    /**
     * The semi-major axis in metres and the first eccentricity squared of the Krasovsky 1940
     * ellipsoid, which the GCJ-02 offset formulas use.
     */
    private static final double AXIS = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** Returns {lng, lat} in WGS-84 for a BD-09 point. */
    public static double[] transform(double lng, double lat) {
        // BD-09 to GCJ-02: remove the fixed shift, then undo BD-09's small radial and angular
        // corrections in polar form.
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gcjLng = z * Math.cos(theta);
        double gcjLat = z * Math.sin(theta);

        // Both offset polynomials take the point relative to 105° E, 35° N.
        double dLat = offsetLat(gcjLng - 105.0, gcjLat - 35.0);
        double dLng = offsetLng(gcjLng - 105.0, gcjLat - 35.0);
        double radLat = gcjLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Turns the offsets into degrees with the meridian radius a(1−e²)/W³ and the parallel
        // radius a·cos(lat)/W, where magic holds W² = 1 − e²·sin²(lat).
        dLat = (dLat * 180.0) / ((AXIS * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);
        // Subtracting the offset found at the GCJ-02 point approximates the WGS-84 point whose own
        // offset would have been added; the result is {lng, lat}.
        return new double[]{gcjLng - dLng, gcjLat - dLat};
    }

    private static double offsetLat(double x, double y) {
        double result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return result;
    }

    private static double offsetLng(double x, double y) {
        double result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return result;
    }
}
