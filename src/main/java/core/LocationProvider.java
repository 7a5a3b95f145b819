/*
 * The simulation engine. Every 100 ms it advances the route player while the clock allows, stops
 * the clock once the player reports its end, and injects the player's position, converted
 * to WGS-84, into the "gps" and "network" test providers once the player has one.
 */
package core;

import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class LocationProvider implements Runnable {
    public final RouteStore store;
    public final TickClock clock;
    public final WorkerPool executor;
    public final RoutePlayer player = new RoutePlayer();
    public volatile Future pendingTask;
    public volatile boolean stopped;
    public volatile FixListener fixListener;

    private final ConcurrentHashMap<String, LocationFix> lastFixes = new ConcurrentHashMap<>();

    public LocationProvider(RouteStore store, TickClock clock, WorkerPool executor) {
        this.store = store;
        this.clock = clock;
        this.executor = executor;
    }

    public void addGpsProvider() {
        store.service.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false, true, true, true,
                ProviderProperties.POWER_USAGE_HIGH, ProviderProperties.ACCURACY_FINE);
        store.setEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public void addNetworkProvider() {
        store.service.addTestProvider(LocationManager.NETWORK_PROVIDER, true, false, true, false, false, false, false,
                ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_COARSE);
        store.setEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Removes a test provider; one that is not there is ignored. */
    public void removeProvider(String name) {
        try {
            store.service.removeTestProvider(name);
        } catch (RuntimeException ignored) {
        }
    }

    /** Starts a new 100 ms cycle with an immediate first run. */
    public void schedule() {
        if (!stopped) {
            pendingTask = executor.scheduleAtFixedRate(this, 0, 100, TimeUnit.MILLISECONDS);
        }
    }

    public LocationFix lastFix(String provider) {
        return lastFixes.get(provider);
    }

    @Override
    public void run() {
        if (stopped || Double.isNaN(player.longitude)) return;
        boolean moving = clock.ticking() && !player.finished;
        if (moving && player.tick()) {
            clock.setActive(false);
        }
        double[] wgs = GeoTransform.transform(player.longitude, player.latitude);
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            LocationFix fix = new LocationFix(name, wgs[1], wgs[0], player.altitude, 0f,
                    moving ? (float) player.speed : 0f, name.equals(LocationManager.GPS_PROVIDER) ? 3f : 15f,
                    System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos(), true, 12);
            try {
                store.pushFix(name, fix);
            } catch (RuntimeException e) {
                // A provider the system refused or removed: keep the cycle alive for the next one.
                continue;
            }
            lastFixes.put(name, fix);
            FixListener listener = fixListener;
            if (listener != null) listener.onFix(fix);
        }
    }
}
