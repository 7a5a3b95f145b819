/*
 * The engine's clock switches: the player advances only while the clock is enabled, started and
 * active. active is the pause/resume switch of a running simulation.
 */
package core;

public final class TickClock {
    public volatile boolean enabled;
    public volatile boolean started;
    public volatile boolean active;

    public TickClock(int index) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean ticking() {
        return enabled && started && active;
    }
}
