/*
 * Routes each action string that JavaScript sends through Cordova's execute to a branch that reads
 * or changes device state, local files, the SQLite layer, background queues or location providers,
 * and answers through the given CallbackContext. Most branches answer before execute returns. Some
 * hand the callback to work that answers later: fetchLastLocation's AsyncTask, the Firestore
 * listener, the sync thread, NewLocationService, the camera activities and PermissionManager. Work
 * that must outlive the call goes onto JobQueue as JSON jobs or onto DownloadQueue as DownloadTask
 * objects. The "user" action fills the static credentials in CommonUtilities and DownloadService
 * that fetchLastLocation sends with each location upload, so it has to run before those uploads
 * carry a user.
 */
package com.brisaria.BauliMT.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellInfoGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.brisaria.BauliMT.db.Database;
import com.brisaria.BauliMT.db.SQLiteTableSchema;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.wezka.nativecamera.CameraActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lib.text.string.util.Validator;

import org.acra.ACRA;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves all actions, so its fields keep state between calls: the last registration
 * id, the lazily loaded preferences and the last callback that reached the end of execute.
 */
public class GCMPlugin extends CordovaPlugin {

	PluginResult.Status okStatus = PluginResult.Status.OK;
	PluginResult.Status errorStatus = PluginResult.Status.ERROR;
	String senderId = AppSettings.senderId;
	/**
	 * Stays empty until a registration listener from getRegisterationId runs, and that branch
	 * sends whatever value it holds at the moment it answers.
	 */
	String registrationId = "";
	/**
	 * Set by fetchLastLocation and cleared again in onPostExecute once the background work has
	 * finished.
	 */
	AsyncTask<Void, Void, Void> locationTask;
	Logger log = LoggerFactory.getLogger(GCMPlugin.class);
	/**
	 * Loaded on first use by the AppUpdate branch from the "APP_DETAILS" preferences file, then
	 * reused by later AppUpdate calls.
	 */
	SharedPreferences prefs = null;
	private GcmRegistrar registrar;

	/**
	 * Overwritten only by execute calls that reach the end of the dispatch chain, because branches
	 * that return early skip that assignment.
	 */
	private CallbackContext callbackContext;
	/**
	 * Largest accuracy, in the units Location reports, that getGPSThroughService accepts from the
	 * live coordinates. A fix of 650 exceeds 500 and goes to the fallback lookup, while a fix of
	 * exactly 500 is accepted because the test is "not greater than".
	 */
	public static double maxAccuracy = 500;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString("message");
		}
	};

	/**
	 * Looks up a last known fix off the UI thread, posts it with the current user credentials, and
	 * then answers the callback with OK whether or not a fix was found or posted. The "user"
	 * action calls it only when a network is present.
	 */
	private void fetchLastLocation(final CallbackContext callbackContext) {
		locationTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Location location = null;
				try {
					// The flag picks the LocationManager. When periodic services are on, the one
					// held by LocationService is used; otherwise the system service is fetched
					// from the application context.
					if(AppSettings.periodicLocationServicesRequired){
						// The provider list is checked first so that a device without a "gps"
						// provider skips that lookup instead of querying it.
						if (LocationService.locationManager.getAllProviders().contains("gps")) {
							location = LocationService.locationManager
									.getLastKnownLocation("gps");
						}
						// The network provider is consulted only when GPS gave no fix, so a stale
						// GPS fix takes priority over a fresher network fix.
						if (location == null) {
							if (LocationService.locationManager.getAllProviders().contains("network")) {
								location = LocationService.locationManager
										.getLastKnownLocation("network");
							}
						}
					}else {
						LocationManager service = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
						if (service.getAllProviders().contains("gps")) {
							location = service.getLastKnownLocation("gps");
						}
						if (location == null) {
							if (service.getAllProviders().contains("network")) {
								location = service.getLastKnownLocation("network");
							}
						}
					}
				}catch(Exception e){
					// a failed lookup keeps whatever location was found so far
				}
				// Values are turned into strings by concatenation. A latitude of 12.5 becomes
				// "12.5", and lastLocationTime is the fix's epoch milliseconds from getTime.
				if (location != null) {
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("user", CommonUtilities.USER_ID);
					requestParams.put("latitude", "" + location.getLatitude());
					requestParams.put("longitude", "" + location.getLongitude());
					requestParams.put("lastLocationTime", "" + location.getTime());
					requestParams.put("tokenUser", CommonUtilities.USER_ID);
					requestParams.put("tokenPass", CommonUtilities.PASS_ID);
					try {
						if(AppSettings.periodicLocationServicesRequired){
							ServerUtilities.runAsync("https://api.example/server/index?action=userLocationUpdate", requestParams);
						}else {
							ServerUtilities.runAsync("https://api.example/server/index?action=userLocationUpdate", requestParams);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Runs on the background thread and is reached even when location is null, so OK
				// only means that the lookup ran.
				PluginResult r = new PluginResult(okStatus, "User Location Updated!!");
				callbackContext.sendPluginResult(r);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				locationTask = null;
			}
		};
		// The three null arguments are never read, because doInBackground ignores its parameters.
		locationTask.execute(new Void[] { null, null, null });
	}

	/**
	 * Tries the market: URI first and falls back to the https store page when no installed
	 * activity handles it. FLAG_ACTIVITY_NEW_TASK is required because both intents are started
	 * from the application context rather than an activity.
	 */
	public void redirectToAppStore() {
		String appName = AppSettings.projectKey;
		Intent viewIntent = new Intent("android.intent.action.VIEW",
				Uri.parse("market://details?id=" + appName));
		Intent viewIntent2 = new Intent(
				"android.intent.action.VIEW",
				Uri.parse("https://play.google.com/store/apps/details?id="
						+ appName));
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		viewIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			cordova.getActivity()
					.getApplicationContext()
					.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			cordova.getActivity()
					.getApplicationContext()
					.startActivity(viewIntent2);
		}
	}

	/**
	 * Opens the system location source screen. The new-task flag is needed for the same reason as
	 * in redirectToAppStore, since the application context starts it.
	 */
	public void openLocationSettings() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().getApplicationContext()
				.startActivity(gpsOptionsIntent);
	}

	/**
	 * Compares the action against each branch in turn. Some branches use equals, so those action
	 * names are case sensitive. Only the "user" branch without a network returns false; every
	 * other path returns true, so Cordova never treats an unmatched action as invalid. Unmatched
	 * actions and several branches send no result at all.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args,
						   final CallbackContext callbackContext) {
		// Builds one queued job from positional arguments. Each key in the array takes the
		// argument at the same index, and any position the array lacks becomes "N/A"; with ten
		// arguments, the keys from "interServerEnable" onward are "N/A".
		if (action.equalsIgnoreCase("saveInventoryXML")) {
			try {
				JSONObject jSON = new JSONObject();
				String[] keys = { "details", "targetUrl", "postParametrName", "imageURIAttribute",
						"date", "isEditalbeNode", "currDate", "upChoice", "nodeID",
						"userName", "categoryName", "logCategory", "pKey",
						"fKey", "interServerEnable", "interServerURL" , "clientLob", "online" };

				for (int i = 0; i < keys.length; i++) {
					jSON.put(keys[i], args.optString(i, "N/A"));
				}

				// Replaces the string copy at index 5 with the raw value. The cast throws
				// ClassCastException unless that argument is a JSON boolean, and the catch below
				// turns that into an error result.
				jSON.put("isEditalbeNode", (Boolean)args.get(5));
				jSON.put("methodName", "serializeData");
				String targetUrl = args.get(2).toString();
				// Unlike optString above, get throws JSONException when the array is shorter than
				// the index, so indexes 7 and 8 must be present.
				String upChoice = args.get(7).toString();
				String nodeID = args.get(8).toString();

				String details = args.get(0).toString();
				boolean sendLog = true;
				boolean atomic = false;
				
				if(AppSettings.reqIdIgnore == false)
				{
					// the node id is the first key of the first object's data
					JSONObject jsonObj = new JSONObject(details);
					// For details {"objects":[{"data":{"R17":{...}}}]} the node id becomes "R17".
					// An empty objects array or missing data key throws and ends the action with
					// an error result.
					JSONArray properties = jsonObj.getJSONArray("objects");
					
					JSONObject objects = properties.getJSONObject(0);
					JSONObject innerObj = objects.getJSONObject("data");
						
					JSONArray nameString = innerObj.names();

					nodeID = nameString.getString(0);
				}
				else
				{
					// Covers an absent id, an empty string and the literal text "null", which is
					// what toString gives for a JSON null, by falling back to the current epoch
					// milliseconds.
					if(nodeID == null || nodeID.equals("") || nodeID.equals("null")){
						nodeID = System.currentTimeMillis() + "";
					}
				}

				// Every new job starts Pending with "N/A" for reason and blob fields. The sender
				// and queue code update these later.
				jSON.put("postReqID", nodeID);
				jSON.put("postStatus", "Pending");
				jSON.put("postReason", "N/A");
				jSON.put("postBlobUpload", "N/A");
				jSON.put("postBlobUploadURL", "N/A");
				// A fresh random UUID is generated on each call, so saving the same node twice
				// yields two different reference ids.
				jSON.put("referenceId", UUID.randomUUID()+"");

				// When a foreign key is given, the job can only be sent at once if
				// DataInventoryXML.checkPkeystatus returns true for it. Without a foreign key,
				// sendLog stays true.
				if(!jSON.getString("fKey").equals("N/A")) {
					sendLog = DataInventoryXML.checkPkeystatus(jSON.getString("fKey"));
				}

				// An immediate send needs three things: a connected or connecting network, an
				// upload choice of "Send" in any case, and sendLog. The job is then marked engaged
				// with the current time before it is queued.
				if(isNetworkAvailable()){
					if (upChoice.equalsIgnoreCase("Send") && sendLog) {

						jSON.put("engageStatus", "Y");
						jSON.put("engagedAt", System.currentTimeMillis() + "");
						atomic = true;
					}
				}

				// The job is queued in every case and before the immediate post, so the queued
				// copy already carries the engaged fields when atomic is true.
				JobQueue.enqueue(jSON);
				if(atomic) {
					ImmediatePostSender postSender = new ImmediatePostSender();
					postSender.sendImmediatePost(jSON, targetUrl, nodeID);
				}

				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(errorStatus, e.toString()));
			}
			return true;
		} else if (action.equalsIgnoreCase("getRegisterationId")) {
			try {

				// A new registrar replaces any earlier one on each call. The listener writes the
				// id back into this instance's registrationId field.
				registrar = new GcmRegistrar(this.cordova.getActivity(), senderId);

				registrar.register(new GcmRegistrar.RegistrationListener() {
					@Override
					public void onRegistered(String registrationId, boolean isNewRegistration) {
						GCMPlugin.this.registrationId = registrationId;
						log.info("GCM Registration Successfully Done.. "+registrationId+" and isNewRegistration "+isNewRegistration);
						// The id is reported to the server only when it is non-empty and a network
						// is present. Failures are printed and not reported to JavaScript.
						if (!registrationId.isEmpty()) {
							try {
								if (isNetworkAvailable()) {
									ServerUtilities.runAsync(registrationId);
								}
							} catch (Exception ec) {
								ec.printStackTrace();
							}
						}
					}
				});

				// Sends the field's current value, which is empty or left over from an earlier
				// registration if the listener has not yet run by this point.
				PluginResult r = new PluginResult(PluginResult.Status.OK,
						registrationId);
				callbackContext.sendPluginResult(r);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(action.equalsIgnoreCase("deleteLogs")){
			// Only args[1] is read; it is queued unchanged as the id list for the
			// deleteSelectedNodes job.
			try {
				JSONObject file = new JSONObject();
				file.put("methodName", "deleteSelectedNodes");
				file.put("reqIdList", args.get(1).toString());
				JobQueue.enqueue(file);
				
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}else if (action.equalsIgnoreCase("download")){
			try{
			String fileName = args.getString(0);
			String url = args.getString(1);
			String folder = args.getString(2);
			// isQueued keeps a task already waiting from being added twice. The reply joins folder
			// and file name with no separator, so "/sdcard/img/" and "a.png" give
			// "/sdcard/img/a.png" only because the folder ends with a slash.
			DownloadTask task = new DownloadTask();
			task.setFileName(fileName);
			task.setFolder(folder);
			task.setUrl(url);
			if(!DownloadQueue.isQueued(task))
			DownloadQueue.enqueue(task);

			PluginResult r = new PluginResult(PluginResult.Status.OK, folder+fileName);
			callbackContext.sendPluginResult(r);
				}catch(Exception e) {
					e.printStackTrace();
				}
			return true;
		}else if (action.equalsIgnoreCase("removeCorruptedImage")){
			try{
				String url = args.getString(0);
				String fileName = args.getString(1);
				String folder = args.getString(2);
				String size = args.getString(3);
				// args[2] here is a file path whose parent directory becomes the download folder;
				// "/sdcard/app/img/a.jpg" gives "/sdcard/app/img". File.getParent returns null for
				// a path with a single name component.
				try {
					File imgFile = new File(folder);

					// Sets folder to be parent dir
					folder = imgFile.getParent();

				}catch (Exception ex) {
					ex.printStackTrace();
				}
				DownloadTask task = new DownloadTask();
				task.setFileName(fileName);
				task.setFolder(folder);
				task.setUrl(url);
				// Unlike the plain download action, the expected size string from args[3] is
				// attached to the re-queued task.
				task.setFileSize(size);
				if(!DownloadQueue.isQueued(task))
					DownloadQueue.enqueue(task);

				PluginResult r = new PluginResult(PluginResult.Status.OK, "SUCCESS");
				callbackContext.sendPluginResult(r);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return true;
		}else  if (action.equalsIgnoreCase("autoDeleteFiles")){
			try {
				JSONArray filePaths = args.getJSONArray(0);
				for(int i = 0; i < filePaths.length(); i++){
					String filePath = filePaths.get(i).toString();
					if(filePath.contains("file://")){
						filePath = filePath.replace("file://", "");
					}
					File file = new File(filePath);
					if(file.exists()){
						file.delete();
					}
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, "success"));
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(okStatus, "failure"));
			} catch ( Exception e){
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(okStatus, "failure"));
			}

		}else if(action.equalsIgnoreCase("size")) {
			// Answers with the file length in bytes as a string. A missing file or any failure
			// gives "0", so a zero-byte file and a missing one look alike.
			try {
				String imagePath = args.getString(0);
				if (imagePath.contains("file://")) {
					imagePath = imagePath.replace("file://", "");
				}
				File file = new File(imagePath);
				long size = 0;
				if(file.exists()){
					size = file.length();
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, size + ""));
			}catch (Exception e){
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(okStatus, "0"));
			}
		}
		else if(action.equalsIgnoreCase("check")){
			try {
				// Forwards the path to DownloadService.isNotDownloaded and sends its boolean as
				// the text "true" or "false".
				String imagePath = args.getString(0);
				PluginResult r = new PluginResult(PluginResult.Status.OK, DownloadService.isNotDownloaded(imagePath)+"");
				callbackContext.sendPluginResult(r);
			}catch (Exception e){
				e.printStackTrace();
			}
			return true;
		}else if(action.equalsIgnoreCase("checkongoingdownload")){
			try {
				// The argument is a JSON string with a "path" key. The same object comes back with
				// the scheme removed from path and currSize set to the current byte length, which
				// File.length gives as 0 for a missing file.
				JSONObject ogongImage = new JSONObject(args.getString(0));
				String imagePath = ogongImage.getString("path");
				if(imagePath.contains("file://")){
					imagePath = imagePath.replace("file://", "");
				}
				File f = new File(imagePath);
				ogongImage.put("currSize", f.length());
				ogongImage.put("path", imagePath);
				callbackContext.sendPluginResult(new PluginResult(okStatus, ogongImage.toString()));
			}catch(Exception e){
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(okStatus, "null"));
			}
		}
		else if(action.equalsIgnoreCase("queuesize")){
			try {
				// Reports the number of entries in DownloadService.blobBatchCount as a string.
				PluginResult r = new PluginResult(PluginResult.Status.OK, DownloadService.blobBatchCount.size()+"");
				callbackContext.sendPluginResult(r);
			}catch (Exception e){
				e.printStackTrace();
			}
			return true;
		}
		else if(action.equalsIgnoreCase("deleteNotificationFile")) {
			// The target path is external storage, then the package, app and file names from args
			// 2, 0 and 1, each joined with "/". No result is sent to the callback on any path.
			try {
				String appName = args.getString(0);
				String fileName = args.getString(1);
				String packageName = args.getString(2);
				String currentDirectory = Environment.getExternalStorageDirectory().getPath()+"/"+packageName+"/"+appName+"/"+fileName;
				try {
					File file = new File(currentDirectory);
					if (file.exists())
						file.delete();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		else if(action.equals("notificationXml")){
			try {
				// This action name is compared case sensitively. The raw first argument is handed
				// to DownloadService, and no result is sent.
				DownloadService.storeNotificationConfig(args.getString(0));
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		else if (action.equalsIgnoreCase("getNotfFilePath")) {

			try {

				// Answers with the external storage root followed by a trailing slash, for example
				// "/storage/emulated/0/".
				String currentDirectory = Environment
						.getExternalStorageDirectory().getPath()
						+ "/";

				if (currentDirectory != null) {
					PluginResult r = new PluginResult(PluginResult.Status.OK,
							"" + currentDirectory);
					callbackContext.sendPluginResult(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (action.equalsIgnoreCase("camera")) {
			// Below Android 10 the CameraActivity flow is used, and from Android 10 on the
			// Camera2Activity flow. The callback and activity are handed over through static
			// fields because an Intent cannot carry a CallbackContext.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
				try {
					// Only a second argument equal to "true", ignoring case, passes true; any
					// other value passes false. A failure while reading the argument also passes
					// false before the activity is started.
					if (args != null && args.length() != 0) {
						String cameraPosition = args.getString(1);
						if (cameraPosition != null && cameraPosition.equalsIgnoreCase("true")) {
							CameraActivity.a(true);
						} else {
							CameraActivity.a(false);
						}
					}
				} catch (Exception ex) {
					log.error(" java camera1 Exception : ",ex);
					CameraActivity.a(false);
					ex.printStackTrace();

				}
				try {
					log.info("camera init camera, ");
					Intent intent = new Intent(cordova.getActivity(),
							CameraActivity.class);
					CameraActivity.w = callbackContext;
					CameraActivity.x = cordova.getActivity();
					cordova.getActivity().startActivity(intent);
				} catch (Exception e) {
					log.error(" java camera2 Exception : ",e);
					e.printStackTrace();
				}
			} else {
				try {
					log.info("camera2 init.");
					Intent intent = new Intent(cordova.getActivity(), Camera2Activity.class);
					Camera2Activity.callbackContext = callbackContext;
					cordova.getActivity().startActivity(intent);
				}catch (Exception e){
					log.error(" Camera2Activity Exception : ", e);
					e.printStackTrace();
				}
			}
			return true;
		} else if (action.equalsIgnoreCase("messages")) {

		} else if (action.equals("isGPSEnabled")) {
			
			// GPS is reported as enabled when the device has no "gps" provider at all, because the
			// flag starts true and only an existing provider can clear it. An exception reports an
			// error.
			LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			boolean isGPSEnabled = true;
			try {
				if(locationManager.getAllProviders().contains("gps")){
					isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isGPSEnabled = false;
			}
					
			if (isGPSEnabled) {
				callbackContext.sendPluginResult(new PluginResult(okStatus));
			} else {
				callbackContext.sendPluginResult(new PluginResult(errorStatus));
			}
		} else if (action.equals("redirectToSettings")) {
			openLocationSettings();
		} else if (action.equals("Status")) {
			// The flag starts false here, so a missing provider or a failure answers "NETWORK".
			// Both outcomes use OK status.
			LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			boolean isGPSEnabled = false;
			try {
				if(locationManager.getAllProviders().contains("gps")){
					isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			if (isGPSEnabled) {
				callbackContext.sendPluginResult(new PluginResult(okStatus,
						"GPS"));
			} else {
				callbackContext.sendPluginResult(new PluginResult(okStatus,
						"NETWORK"));
			}
		} else if (action.equals("netDate")) {
			try {
				// Uses the same manager choice and GPS-then-network order as fetchLastLocation. It
				// answers with the fix time in epoch milliseconds and sends nothing when no fix
				// exists.
				Location location = null;
				if(AppSettings.periodicLocationServicesRequired){
					if (LocationService.locationManager.getAllProviders().contains("gps")) {
						location = LocationService.locationManager
								.getLastKnownLocation("gps");
					}
					if (location == null) {
						if (LocationService.locationManager.getAllProviders().contains("network")) {
							location = LocationService.locationManager
									.getLastKnownLocation("network");
						}
					}
				}else {
					LocationManager service = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
					if (service.getAllProviders().contains("gps")) {
						location = service.getLastKnownLocation("gps");
					}
					if (location == null) {
						if (service.getAllProviders().contains("network")) {
							location = service.getLastKnownLocation("network");
						}
					}
				}
				if (location != null) {
					long time = location.getTime();
					callbackContext.sendPluginResult(new PluginResult(
							okStatus, "" + time));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getdeviceID")) {
			try {
				final JSONObject deviceJson = new JSONObject();
				// The reply carries regId set to "" for a new registration and the id otherwise.
				// It is sent right after register returns, so if the listener has not yet run, the
				// JSON is "{}".
				GcmRegistrar reg = new GcmRegistrar(
						cordova.getActivity(), AppSettings.senderId);

						reg.register(new GcmRegistrar.RegistrationListener() {
							@Override
							public void onRegistered(String registrationId, boolean isNewRegistration) {
								if (!isNewRegistration) {
									try {
										deviceJson.put("regId", registrationId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									try {
										deviceJson.put("regId", "");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK, deviceJson.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("userNameInCrashReport")) {
			try {
				// Attaches the user name to later crash reports through ACRA's custom data.
				ACRA.getErrorReporter().putCustomData("userName", args.getString(0));
				callbackContext.sendPluginResult(new PluginResult(okStatus));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getEncryptedData")) {
			try {
				// Answers with DesEncryptor's output for the first argument. Any failure is only
				// printed, and no result is sent.
				String text = new DesEncryptor().encrypt(args.getString(0));
				callbackContext.sendPluginResult(new PluginResult(okStatus,
						"" + text));
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		} else if (action.equalsIgnoreCase("deleteFile")) {
			try {
				JSONArray files = args.getJSONArray(0);
				// Names in the array are resolved under external storage plus
				// "/Android/data/<projectKey>/<filesFolderName>/", or plain "/" when no folder
				// name is set. With folder "files", the name "a.jpg" becomes
				// ".../Android/data/<projectKey>/files/a.jpg". No result is sent.
				String packageName =AppSettings.projectKey;
				String folderNames = "";
				if(AppSettings.filesFolderName != null){
					folderNames = "/Android/data/"+packageName+"/"+AppSettings.filesFolderName+"/";
				}else{
					folderNames = "/";
				}
				
				String currentDirectory = Environment
						.getExternalStorageDirectory().getPath()+folderNames;
			
				for(int i = 0; i<files.length();i++ ){
					String currentlLocation = currentDirectory+files.get(i);
					
						try {
							File file = new File(currentlLocation);
							if(file.exists())
								file.delete();
						} catch (Exception e) {
							e.printStackTrace();
						
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getFilePath")) {

			try {
				
				// Builds the same base directory as deleteFile, so a name JavaScript joins onto
				// this path points to the file deleteFile would remove.
				String packageName =AppSettings.projectKey;
				String folderNames = "";
				if(AppSettings.filesFolderName != null){
					folderNames = "/Android/data/"+packageName+"/"+AppSettings.filesFolderName+"/";
				}else{
					folderNames = "/";
				}
				
				String currentDirectory = Environment
						.getExternalStorageDirectory().getPath()+folderNames;

				if (currentDirectory != null) {
					PluginResult r = new PluginResult(PluginResult.Status.OK,
							"" + currentDirectory);
					callbackContext.sendPluginResult(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getdeviceDetails")) {
			try {
				@SuppressWarnings("deprecation")
				TelephonyManager telManager = (TelephonyManager) cordova
						.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				DeviceDetails dd = new DeviceDetails();
				String deviceDetails = dd.getDeviceDetails(telManager,
						this.cordova);
				
				callbackContext.sendPluginResult(new PluginResult(okStatus, ""
						+ deviceDetails));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("dateSettingRedirect")) {
			// The new-task flag is needed because the settings screen is started from the
			// application context.
			Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			cordova.getActivity()
					.getApplicationContext().startActivity(intent);
		} else if (action.equalsIgnoreCase("getRamDetails")) {
			try {
				Context context = cordova.getActivity()
						.getApplicationContext();
				
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> procInfos = activityManager
						.getRunningAppProcesses();

				// TreeMap orders the processes by ascending pid, and a repeated pid keeps the last
				// process name seen.
				final Map<Integer, String> pidMap = new TreeMap<Integer, String>();
				for (RunningAppProcessInfo runningAppProcessInfo : procInfos) {
					pidMap.put(runningAppProcessInfo.pid,
							runningAppProcessInfo.processName);
				}

				JSONArray ramDetails = new JSONArray();
				Iterator<Integer> iter = pidMap.keySet().iterator();
				while (iter.hasNext()) {
					int pid = iter.next();

					// Memory is queried one pid at a time, so each JSON entry pairs the header
					// text for that pid with its private dirty, PSS and shared dirty totals, which
					// Debug.MemoryInfo reports in kilobytes.
					int[] myMempid = new int[] { pid };
					Debug.MemoryInfo[] memoryInfoArray = activityManager
							.getProcessMemoryInfo(myMempid);
					for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
						String details = String.format(
								"** MEMINFO in pid %d [%s] **\n", myMempid[0],
								pidMap.get(myMempid[0]));
						int totalPP = pidMemoryInfo.getTotalPrivateDirty();
						int totalPSS = pidMemoryInfo.getTotalPss();
						int totalSharedDirty = pidMemoryInfo
								.getTotalSharedDirty();
						ramDetails.put(new JSONObject().put("details", details).put("totalPP", totalPP)
								.put("totalPSS", totalPSS).put("totalSharedDirty", totalSharedDirty));
					}
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, ramDetails));

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("getGPS")) {
			LocationManager service = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			List<String> providers = service.getProviders(true);
			double latGPS = 0;
			double lngGPS = 0;
			// Starting at 1,000,000 lets any real fix replace the placeholders. When no provider
			// has a fix, the answer is "0.0~0.0~0.0~0.0".
			double bestAccuracy = 1000000;
			double accuracy = 0;
			double altitude = 0;
			// keeps the most accurate last known location of the enabled providers
			for (String provider : providers) {
				Location l = service.getLastKnownLocation(provider);
				if (l == null) {
					continue;
				}
				// Keeps the fix with the smaller accuracy value. With GPS at 12 and network at 40,
				// the GPS latitude, longitude and altitude are sent with accuracy 12.0.
				if (bestAccuracy > l.getAccuracy()) {
					latGPS = l.getLatitude();
					lngGPS = l.getLongitude();
					bestAccuracy = l.getAccuracy();
					accuracy = bestAccuracy;
					altitude = l.getAltitude();
				}
			}
			callbackContext.sendPluginResult(new PluginResult(okStatus,
					latGPS + "~" + lngGPS + "~" + accuracy + "~" + altitude));
		} else if (action.equalsIgnoreCase("saveOrsend")) {
			try {
				String retrievedString = args.get(0).toString();
				// Validator.getBetweenStrings splits out the text found between quote characters.
				// Each resulting id queues a job that sets uploadChoice to "Send". No result is
				// sent to the callback.
				String[] reqIds = Validator.getBetweenStrings(retrievedString,
						"\"", "\"");
				for (int i = 0; i < reqIds.length; i++) {
					JSONObject jo = new JSONObject();
					jo.put("methodName", "changeAttributeValue");
					jo.put("reqID", reqIds[i]);
					jo.put("attributeName", "uploadChoice");
					jo.put("attributeValue", "Send");
					JobQueue.enqueue(jo);

				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		} else if (action.equalsIgnoreCase("networkStrength")) {
			try {
				ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean connected = false;
				if (cm.getActiveNetworkInfo() != null
						&& cm.getActiveNetworkInfo().isAvailable()
						&& cm.getActiveNetworkInfo().isConnected()) {
					connected = true;
				} else {
					connected = false;
				}
				// Stays -1 when there is no connected network, or when neither the Wi-Fi nor the
				// mobile path below assigns a value.
				int strength = -1;
				if (connected) {
					if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
						WifiManager wiFiManager = (WifiManager) cordova.getActivity()
								.getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						if (wiFiManager.getWifiState() == wiFiManager.WIFI_STATE_ENABLED) {
							List<ScanResult> scanResults = wiFiManager
									.getScanResults();
							// Only the scan entry whose BSSID matches the current connection sets
							// the strength. If the connected access point is missing from the last
							// scan results, -1 is kept.
							for (ScanResult result : scanResults) {
								if (result.BSSID.equals(wiFiManager
										.getConnectionInfo().getBSSID())) {
									int signalStrength = wiFiManager
											.getConnectionInfo().getRssi();
									strength = WifiManager.calculateSignalLevel(
											signalStrength, result.level);
									strength = strength * 100 / result.level;
								}
							}
						}
					} else if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
						TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity()
								.getSystemService(Context.TELEPHONY_SERVICE);
						// Takes the dBm of the first cell entry after casting it to CellInfoGsm. A
						// non-GSM first entry throws ClassCastException, which the catch answers
						// with an error result.
						if (telephonyManager.getAllCellInfo() != null) {
							strength = ((CellInfoGsm) telephonyManager
									.getAllCellInfo().get(0))
									.getCellSignalStrength()
									.getDbm();
						}
						PhoneStateListener listener = new PhoneStateListener() {
							@SuppressLint("NewApi")
							@Override
							public void onSignalStrengthsChanged(
									SignalStrength signalStrength) {
								int gsmSignalStrength = signalStrength
										.getGsmSignalStrength();
								super.onSignalStrengthsChanged(signalStrength);
							}
						};
						// Registers a listener for signal strength changes, but the value sent
						// below comes only from the cell info read above.
						telephonyManager.listen(listener,
								PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
					}
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, strength + ""));
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(errorStatus, e.toString()));
			}
		} else if (action.equals("redirectToAppStore")) {
			redirectToAppStore();
		} else if (action.equals("checkNetworkStatus")) {
			ConnectivityManager cm = (ConnectivityManager) cordova.getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Counts as connected only when the active network is both available and connected.
			// isNetworkAvailable also accepts a connection that is still being set up.
			boolean connected = false;
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected()) {
				connected = true;
			} else {
				connected = false;
			}
			callbackContext.sendPluginResult(new PluginResult(okStatus, ""
					+ connected));
		}  else if (action.equals("latestUpdate")) {
			// All rows are read before the table is emptied, so the reply holds exactly the rows
			// that were removed. The notification flag is then cleared.
			JSONArray latestUpdate = Database.readRecords("latestUpdate", "");
			Database.delete("latestUpdate","");
			AppSettings.lastUpdateNotification = false;
			callbackContext.sendPluginResult(new PluginResult(okStatus, latestUpdate));
		}else if (action.equals("latestUpdateRequired")) {
			callbackContext.sendPluginResult(new PluginResult(okStatus, AppSettings.lastUpdateNotification));
		} else if (action.equals("fetchAppsJob")) {
			JSONObject row = null;
			String whereCondition = "";
			try{
				// Every key of the optional row becomes one equality test joined with AND. For
				// {"status":"Pending","user":"u1"} the clause is WHERE "status" = 'Pending' AND
				// "user" = 'u1'. Names go through quoteIdentifier and values through
				// sqlEscapeString.
				if(args.length() > 0){
					row = args.getJSONObject(0);
				}
				if(row != null){
					// every key of the row becomes an equality condition
					whereCondition = "WHERE ";
					Iterator<String> columns = row.keys();
					while (columns.hasNext()) {
						String column = columns.next();
						whereCondition = whereCondition + quoteIdentifier(column) + " = " + DatabaseUtils.sqlEscapeString(row.getString(column));
						if (columns.hasNext()) {
							whereCondition = whereCondition + " AND ";
						}
					}
				}
			}catch (JSONException e){
				e.printStackTrace();
			}

			// Appended in every case, so with no row the condition passed to readRecords is just "
			// ORDER BY reqId DESC".
			whereCondition += " ORDER BY reqId DESC";
			JSONArray result = Database.readRecords("AppsJobs", whereCondition);
			callbackContext.sendPluginResult(new PluginResult(okStatus, result));
		}else if (action.equals("fetchAppsJobwithCondition")) {
			JSONObject row = null;
			String filterCondition = "";
			try{
				if(args.length() > 0){
					row = args.getJSONObject(0);
				}
				if(row != null){
					// The condition text is handed to readRecords unchanged. A row without a
					// "condition" key throws JSONException, which leaves the filter empty.
					filterCondition = row.get("condition").toString();
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
			JSONArray result = Database.readRecords("AppsJobs", filterCondition);
			callbackContext.sendPluginResult(new PluginResult(okStatus, result));
		}
		else if (action.equalsIgnoreCase("geofenceTransitionHandler")) {
			try {
				// The value holds "@@"-separated fields, and the third field is the place name.
				// For "a@@b@@Store 5", an ENTER whose recordEntry status is not "EMPTY" gives
				// "Store 5 ENTERED". EXIT returns recordExit's text, and any other transition
				// gives "".
				String value = args.getString(0);
				String geoEvent = "";
				if (value != null) {
					String transition  = args.getString(1);
					GeofenceTransitionHandler geofenceTracker = new GeofenceTransitionHandler();
					if (transition != null && transition.equalsIgnoreCase("ENTER")) {
						String status = geofenceTracker.recordEntry(value);
						geoEvent = (status.equals("EMPTY")) ? "You've already entered " + value.split("@@")[2] : value.split("@@")[2] + " ENTERED";
					} else if (transition != null && transition.equalsIgnoreCase("EXIT")) {
						geoEvent = geofenceTracker.recordExit(value);
					}
				}
				PluginResult r = new PluginResult(PluginResult.Status.OK, geoEvent);
				callbackContext.sendPluginResult(r);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return true;
		}else if (action.equalsIgnoreCase("clientFilesConfiguration")) {
			try {
				// toString of a JSON null gives "null", so both a null argument and the literal
				// string "null" load the full configuration rather than the entry for a key.
				String checkParamValue = args.get(0).toString();
				JSONObject configDetails = new JSONObject();
				if(checkParamValue != null && !checkParamValue.equals("null")) {
					configDetails = ConfigStore.getConfigJsonFor(checkParamValue);
				}else {
					configDetails = ConfigStore.getConfigJson();
				}
				String packageName = AppSettings.projectKey;
				// PACKAGE_NAME is added to whichever configuration object was returned before it
				// is sent.
				configDetails.put("PACKAGE_NAME",packageName);
				callbackContext.sendPluginResult(new PluginResult(okStatus,configDetails));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("readAppJobsTable")) {
			try {
				// Checks each table described by SQLiteTableSchema that already exists in the
				// database. A table with rows is probed with the schema's dummy row. A table
				// without rows is dropped and recreated from the schema query and index settings.
				// The reply is an empty OK string once the loop ends or fails.
				SQLiteTableSchema tableSchema = new SQLiteTableSchema();
				JSONObject tableSchemaJson = tableSchema.tableSchema();
				Iterator<?> iterator = tableSchemaJson.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					JSONObject schemaJson = tableSchemaJson.getJSONObject(key);
					if(Database.checkExistingTables(schemaJson.get("tableName").toString())){
						JSONArray prev_Row = Database.readRecords(schemaJson.get("tableName").toString(), "");
						if (prev_Row != null && prev_Row.length() != 0) {
							// a failing dummy insert means the table no longer matches its schema
							JSONArray dummyRow = new JSONArray();
							dummyRow.put(schemaJson.getJSONObject("dummyData"));
							if (Database.insert(
									schemaJson.get("tableName").toString(),
									dummyRow) == -1) {
								if (prev_Row != null && prev_Row.length() > 0) {
									// Recreates the table from the schema and then inserts the
									// earlier rows back, so a table that rejects the dummy row
									// keeps its data under the new layout.
									Database.dropTable(schemaJson.get("tableName").toString());
									Database.createNewTables(
											schemaJson.get("query").toString(),
											Boolean.parseBoolean((schemaJson.get("indexReq").toString())),
											schemaJson.get("indexName").toString(),
											schemaJson.get("tableName").toString(),
											schemaJson.get("indexCols").toString());
									Database.insert(schemaJson.get("tableName").toString(), prev_Row);
									// If the recreated latestUpdate table ends up empty, the flag
									// read by latestUpdateRequired is cleared.
									if (schemaJson.get("tableName").toString().equalsIgnoreCase("latestUpdate") &&
											Database.getCount("latestUpdate","") == 0) {
										AppSettings.lastUpdateNotification = false;
									}
								}
							} else {
								// The probe insert succeeded, so the schema's own delete condition
								// is run on the table.
								String deleteQuery = schemaJson.get("deleteQuery").toString();
								Database.delete(schemaJson.get("tableName").toString(), deleteQuery);
							}
						} else {

							Database.dropTable(schemaJson.get("tableName").toString());
							Database.createNewTables(schemaJson.get("query").toString(),
									Boolean.parseBoolean(schemaJson.get("indexReq").toString()),
									schemaJson.get("indexName").toString(), schemaJson.get("tableName").toString(),
									schemaJson.get("indexCols").toString());
							if (schemaJson.get("tableName").toString().equalsIgnoreCase("latestUpdate") &&
									Database.getCount("latestUpdate","") == 0) {
								AppSettings.lastUpdateNotification = false;
							}
						}
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			callbackContext.sendPluginResult(new PluginResult(okStatus,""));
		}else if("checkFilePathExistOrNot".equalsIgnoreCase(action)) {
			try {
				String imagePath = args.getString(0);
				if (imagePath.contains("file://")) {
					imagePath = imagePath.replace("file://", "");
				}
				File file = new File(imagePath);
				boolean isFileExist = false;
				if (file.exists()) {
					isFileExist = true;
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, isFileExist));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("JAVADB".equalsIgnoreCase(action)) {
			try {
				// setKeepCallback leaves the JavaScript callback open, so the same callback id can
				// receive further results. A null response is sent as an empty string.
				Object response = DbRequestHandler.dispatch(args.get(0));
				PluginResult pluginResult = new PluginResult(okStatus, (response == null ? "" : response).toString());
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else if("getGPSThroughService".equals(action)) {
			// Starts NewLocationService only when no running service has its class name. The
			// Coordinates singleton may hold values from before this call.
			if (!isServiceRunning(NewLocationService.class)) {
				Context context = cordova.getActivity().getApplicationContext();
				context.startService(new Intent(context.getApplicationContext(), NewLocationService.class));
			}
			Coordinates liveCoordinates = Coordinates.getInstance();
			String latitude  = "" + liveCoordinates.getLatitude();
			String longitude = "" + liveCoordinates.getLongitude();
			String accuracy = "" +liveCoordinates.getAccuracy();
			String fixTime = "" + liveCoordinates.getTimeMillis();
			double readableAccuracy = liveCoordinates.getAccuracy();
			// The text "0.0" for latitude means no coordinates have been recorded. That case, or
			// an accuracy above maxAccuracy, passes the callback to
			// NewLocationService.fetchLastLocation to answer.
			if(!latitude.equals("0.0") && !(readableAccuracy > maxAccuracy)) {
				callbackContext.sendPluginResult(new PluginResult(okStatus, latitude + "~" + longitude + "~" + accuracy + "~" + fixTime));
			} else {
				NewLocationService.fetchLastLocation(readableAccuracy, callbackContext);
			}
		} else if("NewLocationService".equals(action)) {
			Context context = cordova.getActivity().getApplicationContext();
			context.startService(new Intent(context.getApplicationContext(), NewLocationService.class));
			callbackContext.sendPluginResult(new PluginResult(okStatus, "true"));
		} else if("DOWNLOAD_IMAGE_IN_BACKGROUND".equalsIgnoreCase(action)){
			// The download runs on an AsyncTask thread. SUCCESS is sent once the task is started,
			// not when the download finishes, and a non-JSONObject argument fails inside that
			// thread.
			AsyncTask<Object, Void, Boolean> backGroundTask = new AsyncTask<Object, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					new DownloadImageInBackground((JSONObject) params[0]).run();
					return null;
				}
			};
			try {
				backGroundTask.execute(args.get(0));
				callbackContext.sendPluginResult(new PluginResult(okStatus, "SUCCESS"));
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if("CHANGE_JAVA_CONFIGURATION".equals(action)){
			try {
				JSONObject configuration = (JSONObject) args.get(0);
				String key = configuration.getString("key");
				// Only the key "enableSqliteConnection" changes anything, by setting
				// AppSettings.uiUpdated. Other keys still receive SUCCESS.
				if("enableSqliteConnection".equals(key)){
					AppSettings.uiUpdated = true;
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, "SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if("START_BACKGROUND_DATASYNC_ON_LOGIN".equals(action)){
			try {
				Context context = cordova.getActivity().getApplicationContext();
				DownloadService downloadService = new DownloadService();
				// SUCCESS reports that startBackendSync returned without throwing.
				downloadService.startBackendSync(context);
				callbackContext.sendPluginResult(new PluginResult(okStatus, "SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(action.equalsIgnoreCase("getdevicePermissionsInfo")) {
			try {

				DeviceDetails  dd = new DeviceDetails();
				String[] permission = { "android.permission.ACCESS_WIFI_STATE",
					"android.permission.INTERNET",
					"android.permission.ACCESS_COARSE_LOCATION",
					"android.permission.ACCESS_LOCATION_EXTRA_COMMANDS",
					"android.permission.ACCESS_FINE_LOCATION",
					"android.permission.CAMERA",
					"android.permission.ACCESS_NETWORK_STATE",
					"android.permission.WRITE_EXTERNAL_STORAGE",
					"android.permission.READ_EXTERNAL_STORAGE"};
				// The status text for the nine listed permissions comes from the static
				// DeviceDetails.getPermissionStatus.
				String permissionDetails = DeviceDetails.getPermissionStatus(cordova.getActivity().getApplicationContext(), permission);
				callbackContext.sendPluginResult(new PluginResult(okStatus,"" + permissionDetails));


			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(errorStatus,"Failed to get permissions"));
			}

		} else if(action.equalsIgnoreCase("automaticDateTime")) {
			// "true" opens the date settings, and "false" reports whether automatic time is on. A
			// missing argument reads as "null" and, like any other value, is answered with "true".
			String optionalParams = args.optString(0, "null");
			if(optionalParams.equalsIgnoreCase("true")) {
				DeviceDetails dd = new DeviceDetails();
				dd.openDateSettings(cordova.getActivity().getApplicationContext());
				callbackContext.sendPluginResult(new PluginResult(okStatus,"true"));
			} else if(optionalParams.equalsIgnoreCase("false")) {
				try {
					DeviceDetails dd = new DeviceDetails();
					boolean result = dd.isAutoTimeEnabled(cordova.getActivity().getApplicationContext());
					callbackContext.sendPluginResult(new PluginResult(okStatus,""+ result));
				}catch (Exception e) {
					e.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(errorStatus,"Failed"));
				}
			} else {
				callbackContext.sendPluginResult(new PluginResult(okStatus,"true"));
			}
		} else if(action.equalsIgnoreCase("InitalizeOrResetGeofence")) {
			String result = "";
			String geofenceState = args.optString(0, "");
			if(geofenceState.equalsIgnoreCase("Initialize") ) {
				// Initialize writes settings only the first time: when IS_ENABLE is false and no
				// USERNAME is stored. That first call answers "true~SHOWINSTRUCTIONS", and later
				// ones answer "true". commit writes synchronously before the reply.
				SharedPreferences prefs = cordova.getActivity().getApplicationContext().getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
				SharedPreferences.Editor  editor = prefs.edit();
				boolean isEnabled = prefs.getBoolean("IS_ENABLE", false);
				String userName = prefs.getString("USERNAME",null);
				if(!isEnabled && userName == null) {
					editor.clear();
					editor.putBoolean("IS_ENABLE", true);
					editor.putString("USERNAME", args.optString(1, null));
					// A JSON null radius reads as the text "null" and is replaced by "500.0". A
					// missing argument also falls back to "500.0" through the default.
					if (args.optString(2,"").equals("null")){
						editor.putString("RADIUS", "500.0");
					} else {
						editor.putString("RADIUS", args.optString(2, "500.0"));
					}
					editor.putString("MODE", args.optString(3, "AUTO"));
					editor.putString("GEODISTANCE", args.optString(4, "DEFAULT"));
					editor.putBoolean("T2S",args.optBoolean(5, true));
					editor.commit();
					result = "true~SHOWINSTRUCTIONS";
				} else {
					result = "true";
				}
				callbackContext.sendPluginResult(new PluginResult(okStatus, result));

			} else if(geofenceState.equalsIgnoreCase("Reset")) {
				SharedPreferences prefs = cordova.getActivity().getApplicationContext().getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
				// Reset clears the geofence preferences, empties the NewGeofence table and the
				// table named by GEOFENCE_DATA_TABLE, and then sends a "STOP" action to
				// NewLocationService.
				prefsPrivateEditor.clear();
				prefsPrivateEditor.commit();
				String DELETE_GEOFENCE_TABLE_QRY = "DELETE FROM NewGeofence";
				Database.executeRawQuery(DELETE_GEOFENCE_TABLE_QRY);
				String geoTable = ConfigStore.getValue("GEOFENCE_DATA_TABLE");
				String DELETE_GEOFENCE_RELATION_TABLE_QRY = "DELETE FROM "+ geoTable;
				Database.executeRawQuery(DELETE_GEOFENCE_RELATION_TABLE_QRY);
				Intent stopIntent = new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class);
				stopIntent.setAction("STOP");
				Context context = cordova.getActivity().getApplicationContext();
				context.startService(stopIntent);
				result = "true";
				callbackContext.sendPluginResult(new PluginResult(okStatus, result));
			} else if(geofenceState.equalsIgnoreCase("Status")) {
				String outletName = args.optString(1, "NA");
				// Status answers with GeofenceTracker's text for the outlet, "NA" by default.
				// Insert answers with checkOutlet's result as a string. Any other state gets an
				// error with "false".
				String result1 = GeofenceTracker.queryGeofenceByOutlet(outletName);
				callbackContext.sendPluginResult(new PluginResult(okStatus, result1));
			} else if(geofenceState.equalsIgnoreCase("Insert")) {
				String outletRecord  = args.optString(1, "NULL");
				String result1 = String.valueOf(GeofenceTracker.getInstance().checkOutlet(outletRecord));
				callbackContext.sendPluginResult(new PluginResult(okStatus, result1));
			} else {
				callbackContext.sendPluginResult(new PluginResult(errorStatus , "false"));
			}
		} else if(action.equalsIgnoreCase("FetchOutletDistanceThroughJava")) {
			OutletDistanceUpdater distanceUpdater = new OutletDistanceUpdater();
			// The configured tables are updated before "true" is sent, so the reply follows the
			// whole update.
			distanceUpdater.updateConfiguredTables();
			callbackContext.sendPluginResult(new PluginResult(okStatus, "true"));
		} else if("CREATE_FRESHDESK_TICKET".equals(action)) {
			try {
				// The create action answers with the response JSON from TicketApiClient. The two
				// update actions echo the input parameters back, and each failure sends its own
				// error text.
				JSONObject ticketParams = (JSONObject)args.get(0);
				JSONObject response = new TicketApiClient().createTicket(ticketParams);
				callbackContext.sendPluginResult(new PluginResult(okStatus, response));
			}catch (Exception e){
				callbackContext.sendPluginResult(new PluginResult(errorStatus, "Ticket Creation Failed...!"));
				e.printStackTrace();
			}
		} else if("UPDATE_FRESHDESK_TICKET".equals(action)) {
			try {
				JSONObject ticketParams = (JSONObject)args.get(0);
				new TicketApiClient().updateTicketStatus(ticketParams);
				callbackContext.sendPluginResult(new PluginResult(okStatus, ticketParams));
			}catch (Exception e){
				callbackContext.sendPluginResult(new PluginResult(errorStatus, "Ticket Updation Failed...!"));
				e.printStackTrace();
			}
		} else if("UPDATE_NOTE_FRESHDESK_TICKET".equals(action)) {
			try {
				JSONObject ticketParams = (JSONObject)args.get(0);
				new TicketApiClient(). addNote(ticketParams);
				callbackContext.sendPluginResult(new PluginResult(okStatus, ticketParams));
			}catch (Exception e){
				callbackContext.sendPluginResult(new PluginResult(errorStatus, "Ticket Updation Failed...!"));
				e.printStackTrace();
			}
		} else if("START_BACKGROUND_DATASYNC".equals(action)){
			try {
				String name = args.getString(0);
				// The sync runs on a new thread, so SUCCESS only reports that it was started. A
				// failure inside the thread sends an error result to the same callback later.
				Thread stockSync = new Thread() {
					@Override
					public void run() {
						try {
							TableSync.syncDataFromServer(name, 1000, false, "", 10000, true);
						} catch (Exception e){
							PluginResult pluginResult = new PluginResult(errorStatus, "Stock Updation Failed...!");
							callbackContext.sendPluginResult(pluginResult);
							e.printStackTrace();
						}
					}
				};
				stockSync.start();
				callbackContext.sendPluginResult(new PluginResult(okStatus, "SUCCESS"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if("AppUpdate".equals(action)){
			if(prefs == null) {
				prefs = cordova.getActivity().getApplicationContext().getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
			}
			String result  = "SUCCESS";

			// The first argument selects the operation. NoUpdate stores args[1] as
			// NO_UPDATE_VERSION, NoUpdateVersion reads it back with "NA" as default, DropTables
			// reads a flag text with "false" as default, and ResetDropTables removes that flag.
			// Other values only get "SUCCESS".
			if(args.optString(0, "").equalsIgnoreCase("NoUpdate")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("NO_UPDATE_VERSION", args.optString(1, "NA"));
				editor.commit();
			} else if(args.optString(0, "").equalsIgnoreCase("NoUpdateVersion")){
				result = prefs.getString("NO_UPDATE_VERSION", "NA");
			} else if(args.optString(0, "").equalsIgnoreCase("DropTables")){
				result = prefs.getString("DropTables", "false");
			} else if(args.optString(0, "").equalsIgnoreCase("ResetDropTables")){
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("DropTables");
				editor.commit();
			}
			callbackContext.sendPluginResult(new PluginResult(okStatus, result));
		}  else if("featureBasedPermissions".equals(action)) {
			try {
				PermissionManager permissionManager = PermissionManager.getInstance();
				Context context = ApplicateProject.getAppContext();

				// "OpenPermissionsDialog" opens the app settings and sends no result here.
				if ("OpenPermissionsDialog".equals(args.getString(0))) {
					permissionManager.openAppSettings(cordova);
				} else {

					String permission[];

					// Permissions are split on commas when any comma is present and on spaces
					// otherwise. "a,b" and "a b" both give two names, while "a, b" keeps a leading
					// space on the second.
					if (args.getString(0).indexOf(',') == -1) {
						permission = args.getString(0).split(" ");
					} else {
						permission = args.getString(0).split(",");
					}

					int notGrantedCount = 0;

					for (int i = 0; i < permission.length; i++) {
						int permissionCheck = ContextCompat.checkSelfPermission(context, permission[i]);
						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							notGrantedCount++;
						}
					}
					PluginResult pluginResult = new PluginResult(okStatus, "GRANTED");
					 
					// GRANTED is sent only when every listed permission is already held. Otherwise
					// PermissionManager requests them with request code 121 and receives the
					// callback.
					if(notGrantedCount == 0) {
						callbackContext.sendPluginResult(pluginResult);
					} else {
						permissionManager.requestPermissions(callbackContext, permission, 121, cordova.getActivity());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("SetStatusBarColor".equals(action)){
			try {
				String hexValue = "Black";
				// An empty or missing argument keeps "Black". Color.parseColor throws
				// IllegalArgumentException for text it cannot read, which is caught. No result is
				// sent.
				if(args.length() > 0 && !(args.optString(0, "").equals(""))){
					hexValue = args.getString(0);
				}

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)	{
					Window window = this.cordova.getActivity().getWindow();
					int color = Color.parseColor(hexValue);
					window.setStatusBarColor(color);
				}

			}catch (Exception e){
				e.printStackTrace();
			}
		} else if("getFireStoreData".equals(action)) {
			try {
				String collectionName = args.getString(0);
				String collectionValue = args.getString(1);
				String fieldValue = args.getString(2);
				FirebaseFirestore db = FirebaseFirestore.getInstance();
				// Looks in the "devices" subcollection of the given document for a document whose
				// id equals fieldValue, answering later from the listener.
				db.collection(collectionName).document(collectionValue).collection("devices").whereEqualTo(FieldPath.documentId(), fieldValue)
						.get()
						.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
							@Override
							public void onComplete(Task<QuerySnapshot> task) {
								String collections = "";
								if (task.isSuccessful()) {
									// Entries whose "collections" field prints as "[]" are
									// skipped, and the last remaining one wins. A failed query or
									// no match answers with an empty string under OK status.
									for (QueryDocumentSnapshot document : task.getResult()) {
										if(document.get("collections").toString().equals("[]")) continue;

										collections = document.get("collections").toString();
									}
								} else {
									log.info("Error while fetching FireStore Data", task.getException());
								}
								PluginResult r = new PluginResult(okStatus, collections);
								callbackContext.sendPluginResult(r);
							}
						});
			}  catch (Exception e) {
				e.printStackTrace();
			}
		} else if("jserrorlog".equals(action)){
			String msg = args.optString(0, "");
			String file = args.optString(1, "");
			String line = args.optString(2, "");
			String col = args.optString(3, "");
			String error = args.optString(4, "");
			// Writes the reported script error fields to the native log and answers "true".
			log.error("JS ERROR (MSG): "+msg+" URL : "+file+" LINE : "+line+" COLUMN : "+col+" ERROR : "+error);
			callbackContext.sendPluginResult(new PluginResult(okStatus,  "true"));
		} else if ("jsCustomLog".equals(action)){
			String error = args.optString(0, "");
			String file = args.optString(1, "");
			log.info("Chrome inspect Console Message "+ error+" FileName "+ file);
			callbackContext.sendPluginResult(new PluginResult(okStatus,  "true"));
		} else if ("removePushupNotification".equals(action)){
			try {
				// A non-numeric id throws NumberFormatException, which is caught. No result is
				// sent either way.
				int notificationId = Integer.parseInt(args.getString(0));
				NotificationManager manager = (NotificationManager) cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(notificationId);
			}catch (Exception e){
				e.printStackTrace();
			}
		}


		this.callbackContext = callbackContext;
		if (args != null) {
			try {
				if (args != null && args.length() > 0
						&& action.equalsIgnoreCase("user")) {
				
					// The "user" arguments in order are user id, password, mobile number, account
					// name, account key, container and blob URL. The password is URL-encoded, and
					// the phone number keeps only digits, so "+12 345-67" becomes "1234567".
					if (action.equalsIgnoreCase("user")) {
						String mobileNumber = args.getString(2);
		                CommonUtilities.PASS_ID = URLEncoder.encode(args.getString(1));
		                CommonUtilities.USER_ID = args.getString(0);
		                CommonUtilities.Account_Name = args.getString(3);
		                CommonUtilities.Account_Key = args.getString(4);
		                CommonUtilities.Container = args.getString(5);
		                CommonUtilities.Blob_Url = args.getString(6);
		                
		                DownloadService.userId = CommonUtilities.USER_ID;
		            	DownloadService.phoneNumber = mobileNumber.replaceAll("[^\\d]", "");

		                // With a network, fetchLastLocation answers later from its background
		                // task. Without one, the error is sent here and false is returned.
		                if (isNetworkAvailable()) {
							fetchLastLocation(callbackContext);
						} else {
							callbackContext.sendPluginResult(new PluginResult(
									errorStatus,
									"Registration Failed due to Network Connection Unavailability"));
							return false;
						}
					}
				}
			} catch (Exception e) {

				// Missing or invalid arguments for "user" answer with JSON_EXCEPTION status.
				e.printStackTrace();
				callbackContext
						.sendPluginResult(new PluginResult(
								PluginResult.Status.JSON_EXCEPTION));
			}
		}
		return true;
	}

	/**
	 * A payload that parses as JSON is used as the message itself. Otherwise it is wrapped with
	 * payload, id, contentType and sender. Category and time are set in both cases, and a "from"
	 * field overrides sender. Returns null if a put fails.
	 */
	public static JSONObject buildMessageJson(String sender, String payload, String category) {
		JSONObject newMessage = null;
		try{
			newMessage = new JSONObject(payload); 
		}catch(Exception e){
			// a payload that is not JSON is wrapped below
		}
		try {
			if(newMessage == null){
				newMessage = new JSONObject();
				newMessage.put("payload", payload);
				// The modulo keeps the millisecond count within int range. 5,000,000,000 becomes
				// 5,000,000,000 − 2 × 2,147,483,647 = 705,032,706.
				newMessage.put("id", (int) (System.currentTimeMillis() % Integer.MAX_VALUE));
				newMessage.put("contentType", category);
				newMessage.put("sender", sender);
			}
			newMessage.put("category", category);
			if(newMessage != null && newMessage.has("from")){
				newMessage.put("sender", newMessage.get("from"));
			}
			
			if(newMessage != null && newMessage.has("url")){
				newMessage.put("url", newMessage.get("url"));
			}
			
			newMessage.put("time",  new Date().toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return newMessage;
	}

	/**
	 * Returns true for a network that is still connecting as well as one that is connected, and
	 * false when there is no active network.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Embedded double quotes are doubled before wrapping, so my"col becomes "my""col", which
	 * SQLite reads as one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Compares the fully qualified class name against each running service that ActivityManager
	 * reports. It returns false when none matches.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) ApplicateProject.appContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
