// Plain stand-in for com.google.android.gms.location.FusedLocationProviderClient of
// play-services-location: the fused location provider is Google Play services, absent on this host.
// This client hands on to the platform android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the enabled GPS and network providers; null when none is known. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : PROVIDERS) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Listens to the GPS and network providers (each with its own platform listener) on the given Looper,
     * the calling thread's when null, and hands each new location to the callback as a LocationResult.
     * Fixes that come sooner than the request's fastest interval after the last one handed on are dropped.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        try {
            removeListeners(callback);
            final long fastestInterval = request.getFastestInterval();
            final long[] lastDelivered = {Long.MIN_VALUE};
            List<LocationListener> registered = new ArrayList<>();
            listeners.put(callback, registered);
            for (String provider : PROVIDERS) {
                if (locationManager.getProvider(provider) == null) {
                    continue;
                }
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        long now = SystemClock.elapsedRealtime();
                        if (lastDelivered[0] != Long.MIN_VALUE && now - lastDelivered[0] < fastestInterval) {
                            return;
                        }
                        lastDelivered[0] = now;
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                        looper != null ? looper : Looper.myLooper());
                registered.add(listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            removeListeners(callback);
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListeners(callback);
        return Tasks.forResult(null);
    }

    private void removeListeners(LocationCallback callback) {
        List<LocationListener> old = listeners.remove(callback);
        if (old != null) {
            for (LocationListener listener : old) {
                locationManager.removeUpdates(listener);
            }
        }
    }
}
