// Plain stand-in for com.google.android.gms.location.LocationRequest of play-services-location: the
// fused location provider is Google Play services, absent on this host.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;

    public LocationRequest() {
    }

    /** The desired interval of active updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** The fastest interval at which updates are handed on, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** 100 high accuracy, 102 balanced power accuracy, 104 low power, 105 no power; the platform provider gives what it has. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
