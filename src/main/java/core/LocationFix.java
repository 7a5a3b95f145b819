/*
 * One position to inject into a test provider: coordinates in WGS-84, the motion values, the
 * wall-clock and elapsed-realtime stamps, the mock flag and the satellite count.
 */
package core;

public final class LocationFix {
    public final String provider;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final float bearing;
    public final float speed;
    public final float accuracy;
    public final long time;
    public final long elapsedNanos;
    public final boolean mock;
    public final int satellites;

    public LocationFix(String provider, double latitude, double longitude, double altitude, float bearing,
                       float speed, float accuracy, long time, long elapsedNanos, boolean mock, int satellites) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
        this.elapsedNanos = elapsedNanos;
        this.mock = mock;
        this.satellites = satellites;
    }
}
