// Stand-in for Google Play services' LocationRequest (not served here): how often updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = -1;
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Every provider but the passive one is used, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
