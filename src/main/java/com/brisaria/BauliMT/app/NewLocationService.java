/*
 * Android service that keeps a GoogleApiClient connected to fused location and writes each fix
 * into the shared Coordinates singleton. When the ApplicateGeofence preference IS_ENABLE is true,
 * it runs in the foreground with an ongoing notification and hands fixes to GeofenceTracker.
 * onCreate builds the client, and onStartCommand connects or reconnects it. onConnected then
 * requests updates, and onLocationChanged records them. fetchPopup carries a request from a start
 * intent to the next connection. onDestroy broadcasts a restart request before disconnecting.
 * fetchLastLocation is static and answers a Cordova callback without needing the service to run.
 */
package com.brisaria.BauliMT.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class NewLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
	
	private LocationRequest locationRequest = null;
	private GoogleApiClient apiClient = null;
	
	/**
	 * Static, so it survives restarts of the service object and is consumed by the next
	 * onConnected.
	 */
	private static boolean fetchPopup = false; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		buildApiClient();

		Log.i("#######", "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("#######", "onStartCommand");
		// An already connected client is reconnected, so each start command triggers onConnected
		// again and re-requests updates.
		if (apiClient.isConnected())
			apiClient.reconnect();
		else
			apiClient.connect();
		
		try {
			if(intent != null && intent.getAction() !=null) {
				if (intent.getAction().equalsIgnoreCase("STOP")) {
					// STOP only leaves the foreground state and removes the notification; the
					// service keeps running and tracking.
					stopForeground(true);
				}else {
					showForegroundNotification();
				}
			}
			
			SharedPreferences geofencePrefs = getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = geofencePrefs.edit();
			boolean withFence = geofencePrefs.getBoolean("IS_ENABLE", false);
			if (withFence) {
				showForegroundNotification();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only an intent that carries the extra changes the flag, so a null intent from a sticky
		// restart keeps the previous value.
		if(intent != null && intent.hasExtra("FetchPopup")) {
			fetchPopup = intent.getBooleanExtra("FetchPopup", false);
		}
		// Asks the system to restart the service after it is killed, with a null intent, which the
		// null checks above allow for.
		return START_STICKY;
	}
			
	/**
	 * Errors are printed, not thrown, so a failure leaves the service running in the background
	 * only.
	 */
	private void showForegroundNotification(){
		try {
			final Intent notificationIntent = new Intent(this, ApplicateProject.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notificationIntent.setAction("START");
			String clientName = ConfigStore.getConfigJson().optString("CLIENT_NAME", "Demo App");

			// Create NotificationChannel if API >= 26
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = "Location background service";
				// The channel is created with IMPORTANCE_NONE. Creating an existing channel again
				// changes nothing, so repeated calls are harmless.
				int importance = NotificationManager.IMPORTANCE_NONE;
				NotificationChannel mChannel = new NotificationChannel("locationid", name, importance);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "locationid");
			builder.setContentTitle(clientName);
			builder.setTicker(clientName);
			builder.setContentText("Process running for location");
			builder.setSmallIcon(R.drawable.notificationicon);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(true);
			Notification notification = builder.build();

			// The fixed id 330 makes repeated calls replace the same notification rather than add
			// new ones.
			startForeground(330, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Without both coarse and fine permission, no updates are requested and no error is raised.
	 */
	private void requestLocationUpdates() {
		createLocationRequest();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					apiClient, locationRequest, this);
		}
	}

	/**
	 * Builds the client only once; later calls reuse it.
	 */
	protected synchronized void buildApiClient() {
		if (apiClient == null)
			apiClient = new GoogleApiClient.Builder(this)
					.addOnConnectionFailedListener(this)
					.addConnectionCallbacks(this).addApi(LocationServices.API)
					.build();
	}


	@Override
	public void onConnected(Bundle bundle) {
		Log.i("#######", "onConnected"+bundle);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.getLastLocation(apiClient);
			// The request is answered once per flag: devices above Android N get a local
			// broadcast, older ones a global one, and both carry FetchLocation=false.
			if(fetchPopup) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
					Intent foregroundService = new Intent("FETCHLOCATION_OREO");
					foregroundService.putExtra("FetchLocation", false);
					LocalBroadcastManager.getInstance(this).sendBroadcast(foregroundService);
				}else {
					Intent locationRestart = new Intent("RestartLocationService");
					locationRestart.putExtra("FetchLocation",false);
					sendBroadcast(locationRestart);
				}
				fetchPopup = false;
			}
		}

		// Called outside the permission check because requestLocationUpdates checks permissions
		// itself.
		requestLocationUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("#######", "onConnectionFailed ");
		// Retries straight away after every failure.
		apiClient.reconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("#######", "onConnectionSuspended " + cause);

	}

	/**
	 * Built once and reused: updates about every 30 s, accepted as often as every 5 s, at high
	 * accuracy.
	 */
	private void createLocationRequest() {
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setInterval(30000);
			locationRequest.setFastestInterval(5000);
			locationRequest
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only; binding returns no interface.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		LatLng ll = new LatLng(location.getLatitude(), location
				.getLongitude());
		Coordinates coordinate = Coordinates.getInstance();
		coordinate.setLongitude(location.getLongitude());
		coordinate.setLatitude(location.getLatitude());
		coordinate.setAccuracy(location.getAccuracy());
		coordinate.ignoreValue(location.getAltitude());
		// The timestamp is the device clock at delivery, not the time stored in the Location.
		coordinate.setTimeMillis(Calendar.getInstance().getTimeInMillis());

		SharedPreferences geofencePrefs = getApplicationContext().getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = geofencePrefs.edit();
		boolean withFence = geofencePrefs.getBoolean("IS_ENABLE", false);
		if (withFence) {
			showForegroundNotification();
			// Radius is passed as the stored string, defaulting to "500.0".
			GeofenceTracker.init(getApplicationContext(), geofencePrefs.getString("RADIUS", "500.0"), location);
		}
	}

	/**
	 * Answers with "lat~lng~accuracy~time" on success. When either permission is missing, no task
	 * is started and the callback gets no result from this method.
	 */
	public static void fetchLastLocation(double uncertainAccuracy, final CallbackContext callbackContext) {
		Context appContext = ApplicateApp.getContext(); // the service may not exist yet
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
			Task<Location> locationTask = fusedLocationClient.getLastLocation();
			locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						Coordinates coordinate = Coordinates.getInstance();
						coordinate.setLongitude(location.getLongitude());
						coordinate.setLatitude(location.getLatitude());
						coordinate.setAccuracy(location.getAccuracy());
						coordinate.ignoreValue(location.getAltitude());
						coordinate.setTimeMillis(Calendar.getInstance().getTimeInMillis());
						//checking accuracy
						double accuracy = uncertainAccuracy;
						// Takes the smaller of the caller's accuracy and the fix's own.
						if (accuracy > location.getAccuracy()) {
							accuracy = location.getAccuracy();
						}
						// Example: caller 50, fix 80 gives accuracy 50. A full report is sent when
						// 50 is not above GCMPlugin.maxAccuracy, yet that report carries the fix's
						// own 80. A value of exactly 1E6 always takes the else branch.
						if (accuracy != 1E6 && !(accuracy > GCMPlugin.maxAccuracy)) {
							//reporting actual lat, lng & accuracy
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, location.getLatitude() + "~" + location.getLongitude() + "~" +  location.getAccuracy() + "~" + Calendar.getInstance().getTimeInMillis()));
						} else{
							//reporting only the accuracy
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "0.0~0.0~" +  accuracy + "~" + 0.0 ));
						}
					} else {
						// No known fix still counts as OK, with all four fields zero.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "0.0~0.0~0.0~0.0"));
					}
				}
			});
			locationTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// Same all-zero text as a missing fix, but with ERROR status.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "0.0~0.0~0.0~0.0"));

				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i("#######", "Service destroys here");
		try {
			// Sent first so receivers can start the service again; the action and the delivery
			// type depend on the Android version, as in onConnected.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
				Intent foregroundService = new Intent("FETCHLOCATION_OREO");
				LocalBroadcastManager.getInstance(this).sendBroadcast(foregroundService);
			}else {
				Intent locationRestart = new Intent("RestartLocationService");
				sendBroadcast(locationRestart);
			}
			SharedPreferences geofencePrefs = getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = geofencePrefs.edit();
			boolean withFence = geofencePrefs.getBoolean("IS_ENABLE", false);
			if (withFence) {
				showForegroundNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Updates are removed only on a connected client; the client is disconnected either way.
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
		apiClient.disconnect();
		super.onDestroy();
	}
}
