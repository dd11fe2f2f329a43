// Stand-in for Google Play services' FusedLocationProviderClient (not served here): the last known
// position from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return Task.of(() -> FusedLocationProviderApi.lastLocation(context));
    }
}
