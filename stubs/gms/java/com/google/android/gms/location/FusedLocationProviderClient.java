/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient,
 * written for this project (stubs/, see README). Location updates come from Android's
 * LocationManager: each fix of the provider the request's priority names reaches the callback as
 * a LocationResult on the given looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Delivers the device's location to a LocationCallback until it is removed. */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> ouvintes = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts the updates. Without the location permission nothing is delivered: the real client
     * then fails the Task it returns, which the screens ignore.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener ouvinte = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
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
        String provedor = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provedor, request.getFastestInterval(), 0f, ouvinte, looper);
            ouvintes.put(callback, ouvinte);
        } catch (SecurityException semPermissao) {
            // no location permission yet: PermissaoUtil asks for it
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener ouvinte = ouvintes.remove(callback);
        if (ouvinte != null) {
            locationManager.removeUpdates(ouvinte);
        }
    }
}
