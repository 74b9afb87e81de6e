package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fused location client: each fix of Android's LocationManager from the
 * provider that the request's priority names goes to the callback as a one-location result.
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationManager manager = FusedLocationProviderApi.manager(context);
        android.location.LocationListener forward =
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, forward);
        try {
            manager.requestLocationUpdates(request.provider(), request.getInterval(), 0f, forward,
                    looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            listeners.remove(callback);
            return Tasks.forException(e);
        }
        // Reported once, before the task returns, and never on later provider changes, unlike Play
        // services, which reports availability as it changes.
        callback.onLocationAvailability(new LocationAvailability(manager.isProviderEnabled(request.provider())));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener forward = listeners.remove(callback);
        if (forward != null) {
            FusedLocationProviderApi.manager(context).removeUpdates(forward);
        }
        return Tasks.forResult(null);
    }
}
