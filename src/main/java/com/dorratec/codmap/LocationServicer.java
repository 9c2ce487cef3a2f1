/*
 * Delivers device location fixes to a LocationStatusEvent listener from two sources at once: the
 * platform LocationManager, using the best enabled provider for a fine-accuracy, low-power
 * criteria, and the fused provider client. Enable checks the fine-location permission, then
 * registers both sources, first unregistering any earlier listeners so repeated calls do not stack
 * subscriptions. Disable unregisters both sources and clears the enabled flag. Each fix from
 * either source overwrites LastKnownLocation before the listener is called, so that field holds
 * whichever source reported last. SummonPermission and permissionCheck wrap the fine-location
 * runtime permission.
 */
package com.dorratec.codmap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LocationServicer {
    /**
     * Set by Enable once the permission check passes and cleared by Disable; MapsActivity reads it
     * before calling Enable again.
     */
    public boolean enabled;
    /**
     * Request code given to requestPermissions; MapsActivity matches the same value 1 in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final String TAG = MapsActivity.class.getSimpleName();
    LocationManager locManager;
    LocationListener locManagerListener;
    FusedLocationProviderClient fusedLocationProviderClient;
    LocationCallback locFusedCallback;
    LocationRequest locFusedRequest;
    MapsActivity mapsActivity;
    LocationStatusEvent listener;
    private final LatLng defaultLocation = new LatLng(-33.8523341, 151.2106085);

    // The location from most recent fix
    public Location LastKnownLocation;

    public LocationServicer(LocationStatusEvent listener, MapsActivity mapsActivity) {
        this.listener = listener;
        this.mapsActivity = mapsActivity;
    }

    /**
     * Returns without touching any state when fine location is not granted, so enabled stays false
     * and a later call can retry after a grant.
     */
    public void Enable(final MapsActivity mapsActivity) {
        if (!permissionCheck(mapsActivity)) { return; }
        this.mapsActivity = mapsActivity;
        this.enabled = true;

        // Acquire a reference to the system Location Manager
        if (locManager != null && locManagerListener != null) {
            // Drops the previous listener before a new one is built, so calling Enable twice
            // leaves only one LocationManager subscription.
            locManager.removeUpdates(locManagerListener);
        }

        locManager = (LocationManager)mapsActivity.getSystemService(Context.LOCATION_SERVICE);

        // Pick a provider based on a criteria
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // With enabledOnly true, only providers that are switched on are considered; a null result
        // means none qualifies.
        String provider = locManager.getBestProvider(criteria, true);

        // If no suitable provider is found, fall back to the fused provider only
        if (provider == null) {
            // Nulling the manager makes Disable skip it, while the fused updates below still
            // start, so the fused client is then the only source.
            locManager = null;
        } else {
            // Register the listener with the Location Manager to receive location updates
            locManagerListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    LastKnownLocation = location;
                    listener.onLocationChange(LastKnownLocation);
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
            // Updates come at most about every 20000 ms and only after at least 10 metres of
            // movement.
            locManager.requestLocationUpdates(provider, 20000, 10, locManagerListener);
        }

        // Fused location provider updates
        if (fusedLocationProviderClient != null && locFusedCallback != null) {
            // Same replace-before-register step as for the LocationManager listener, so repeated
            // Enable calls keep one fused subscription.
            fusedLocationProviderClient.removeLocationUpdates(locFusedCallback);
        }

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mapsActivity);

        locFusedRequest = new LocationRequest();
        // The fused request asks for a fix every 20 s, but accepts one as often as every 15 s.
        locFusedRequest.setInterval(20000);
        locFusedRequest.setFastestInterval(15000);
        locFusedRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        locFusedCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> list = locationResult.getLocations();
                if (list.size() > 0) {
                    // A result can carry several fixes in time order; only the last, newest one is
                    // kept and reported, and an empty batch is ignored.
                    LastKnownLocation = list.get(list.size()-1);
                    listener.onLocationChange(LastKnownLocation);
                }
            }
        };
        fusedLocationProviderClient.requestLocationUpdates(locFusedRequest, locFusedCallback, LocationServices.getSettingsClient(mapsActivity).getLooper());
    }

    /**
     * Each source is removed only when its reference exists, and both references are nulled so the
     * next Enable builds them afresh.
     */
    public void Disable() {
        this.enabled = false;
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locFusedCallback);
            fusedLocationProviderClient = null;
        }
        if (locManager != null) {
            locManager.removeUpdates(locManagerListener);
            locManager = null;
        }
    }

    public void SummonPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    /**
     * Asks through the application context, so the answer is the same whichever activity calls.
     */
    public boolean permissionCheck(Context context) {
        return ContextCompat.checkSelfPermission(context.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Создаем интерфейс для передачи события остальному миру
    interface LocationStatusEvent {
        /**
         * Called by both location sources with the newest fix.
         */
        void onLocationChange(Location location);
        void onStatusChange(boolean active);
    }

}
