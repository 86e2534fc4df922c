/*
 * Gives callers one-shot and ongoing device locations through the fused location client, plus a
 * state lookup by reverse geocoding. Both location paths deliver to a single weakly held listener.
 * Starting either path replaces the listener of the other, and stopping updates clears it.
 * Permission is not checked here; callers are expected to use hasLocationPermission before
 * requesting locations.
 */
package com.galtelix.roar.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class LocationController {
    public static final String[] LOCATION_PERMISSIONS = new String[]{
            ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION,
    };

    private final FusedLocationProviderClient fusedClient;
    private final LocationRequest locationRequest;
    private Geocoder geocoder;

    /**
     * Weak, so an activity used as listener can be collected without unregistering; results then
     * go nowhere.
     */
    private WeakReference<LocationUpdateListener> listenerRef;

    /**
     * Results with no last location, or with no live listener, are dropped.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();

            if (location != null && listenerRef != null) {
                final LocationUpdateListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onLocationReceived(location);
                }
            }
        }

    };

    public LocationController(Context context) {

        geocoder = new Geocoder(context);
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = LocationRequest.create();
        // Low-power priority, and an update only after moving at least 1000 metres.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setSmallestDisplacement(1000);

    }

    /**
     * Returns the admin area (state or province) of the first geocoder match. It returns null for
     * a null location, for no match, or for a lookup IOException. The geocoder call runs
     * synchronously on the calling thread.
     */
    public String getStateFromLocation(Location location) {

        if (location == null) {
            return null;
        }

        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            String state = null;
            if (addresses != null && !addresses.isEmpty()) {
                state = addresses.get(0).getAdminArea();
            }
            Log.d("GeoController", "getStateData result: " + state);

            return state;
        } catch (IOException e) {
            Log.e("GeoController", "getStateData: ", e);
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public void requestLastLocation(LocationUpdateListener listener) {
        listenerRef = new WeakReference<>(listener);
        fusedClient.getLastLocation()
                .addOnCompleteListener(task -> onLastLocation(task));
    }

    /**
     * The listener gets null when the task failed or no last location exists. The catch also
     * absorbs the NullPointerException raised when stopLocationUpdates has already cleared
     * listenerRef.
     */
    private void onLastLocation(Task<Location> task) {
        try {
            Location location = task.isSuccessful() ? task.getResult() : null;
            final LocationUpdateListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLocationReceived(location);
            }
        } catch (Exception e) {
            Log.d("GeoController", null, e);
        }
    }

    /**
     * Coarse permission is always required; fine is required only when fine is true, e.g.
     * fine=false with coarse granted returns true even if fine is denied.
     */
    public static boolean hasLocationPermission(Context context, boolean fine) {
        return (ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (!fine || ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates(LocationUpdateListener listener) {
        listenerRef = new WeakReference<>(listener);
        // With a null Looper, callbacks arrive on the calling thread's Looper.
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Clears the listener before removing the callback, so a late result is dropped.
     */
    public void stopLocationUpdates() {
        listenerRef = null;
        fusedClient.removeLocationUpdates(locationCallback);
    }

    public interface LocationUpdateListener {
        void onLocationReceived(Location location);

    }
}
