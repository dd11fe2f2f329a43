package com.brisaria.BauliMT.app;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import needle.Needle;

/**
 * The periodic location service asked for by PERIODIC_LOCATION_SERVICES_REQUIRED: it holds the
 * LocationManager that the plug-ins read and reports each new position to the server.
 */
public class LocationService extends Service implements LocationListener {

	public static LocationManager locationManager;
	private boolean registered;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/** Registers for location at the first start made while location is granted (a start follows each grant). */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!registered && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			registered = true;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, 30000, 0, this);
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(final Location location) {
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				ServerUtilities.updateUserContext("" + location.getLatitude(), "" + location.getLongitude());
			}
		});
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

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
