/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices, written for
 * this project (stubs/, see README): Play services is not on the devices and hosts the app runs
 * on, so the fused location client hands on to Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

/** Entry point the screens use to obtain the location client. */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
