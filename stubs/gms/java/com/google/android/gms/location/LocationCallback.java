/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationCallback, written for
 * this project (stubs/, see README): the screens subclass it to receive locations.
 */
package com.google.android.gms.location;

/** Receives the locations the FusedLocationProviderClient stand-in delivers. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
