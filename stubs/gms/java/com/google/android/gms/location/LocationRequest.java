/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest, written for
 * this project (stubs/, see README): the request parameters the screens set, read by the
 * FusedLocationProviderClient stand-in.
 */
package com.google.android.gms.location;

/** How often and how precisely the screens want the device's location. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getFastestInterval() {
        return fastestInterval != 0 ? fastestInterval : interval;
    }

    int getPriority() {
        return priority;
    }
}
