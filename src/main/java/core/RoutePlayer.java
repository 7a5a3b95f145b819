/*
 * Walks a route in 100 ms steps. Each tick moves speed × 0.1 m along the current leg and snaps
 * exactly onto a point it reaches; the tick after the last point either starts the next loop at the
 * first point or reports that every loop is done. Positions are in the route's own datum (BD-09).
 */
package core;

import android.location.Location;

import java.util.ArrayList;
import java.util.Random;

public final class RoutePlayer {
    public ArrayList<double[]> points;
    public double speed;
    public int loops;
    public boolean floating;

    /** Index of the last point reached on the current loop. */
    public volatile int stage;
    /** NaN until a route or a point gives the player a position. */
    public volatile double longitude = Double.NaN;
    public volatile double latitude = Double.NaN;
    public volatile double altitude = 55.0;
    public volatile int loopsDone;
    /** Set by tick when it reports the end, cleared by a new start or manual point. */
    public volatile boolean finished;
    /** Metres walked since start, over all loops. */
    public volatile double walkedMeters;

    private final Random random = new Random();
    private final float[] distance = new float[1];

    public void start(ArrayList<double[]> points, double speedMps, int loops, boolean floating) {
        this.points = new ArrayList<>(points);
        this.speed = speedMps;
        this.loops = loops;
        this.floating = floating;
        finished = false;
        rewind();
    }

    /** One 100 ms step; true when the last loop had already reached its end. */
    public boolean tick() {
        if (points == null || points.isEmpty()) return false;
        if (stage >= points.size() - 1) {
            loopsDone++;
            if (loopsDone >= loops) {
                finished = true;
                return true;
            }
            stage = 0;
            longitude = points.get(0)[0];
            latitude = points.get(0)[1];
            return false;
        }
        double step = speed * 0.1 * (floating ? 0.9 + random.nextDouble() * 0.2 : 1.0);
        advance(step);
        return false;
    }

    /** Puts the player the given metres along the route from its start, loops included. */
    public void seekTo(double metres) {
        if (points == null || points.isEmpty()) return;
        rewind();
        double loopLength = 0;
        for (int i = 0; i + 1 < points.size(); i++) loopLength += leg(points.get(i), points.get(i + 1));
        if (metres <= 0 || loopLength <= 0) return;
        loopsDone = (int) Math.min(Math.floor(metres / loopLength), Math.max(loops - 1, 0));
        walkedMeters = loopsDone * loopLength;
        double rest = Math.min(metres - walkedMeters, loopLength);
        while (rest > 0 && stage < points.size() - 1) {
            rest -= advance(rest);
        }
    }

    /** Moves up to step metres along the current leg and returns the metres moved. */
    private double advance(double step) {
        double[] target = points.get(stage + 1);
        double left = leg(new double[]{longitude, latitude}, target);
        if (left <= step) {
            stage++;
            longitude = target[0];
            latitude = target[1];
            walkedMeters += left;
            return left;
        }
        double fraction = step / left;
        longitude += (target[0] - longitude) * fraction;
        latitude += (target[1] - latitude) * fraction;
        walkedMeters += step;
        return step;
    }

    private void rewind() {
        stage = 0;
        loopsDone = 0;
        walkedMeters = 0;
        longitude = points.get(0)[0];
        latitude = points.get(0)[1];
    }

    private double leg(double[] from, double[] to) {
        Location.distanceBetween(from[1], from[0], to[1], to[0], distance);
        return distance[0];
    }
}
