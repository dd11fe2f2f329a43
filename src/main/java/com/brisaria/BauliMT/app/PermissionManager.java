package com.brisaria.BauliMT.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

/**
 * Asks Android for the permissions that a feature of the page needs; ApplicateProject hands the
 * user's answer back through onRequestPermissionsResult.
 */
public class PermissionManager {

	private static PermissionManager instance;
	private CallbackContext callbackContext;
	private int requestCode;
	private String[] permissions;

	public static PermissionManager getInstance() {
		if (instance == null) {
			instance = new PermissionManager();
		}
		return instance;
	}

	/** Opens this app's details screen in the system settings. */
	public void openAppSettings(CordovaInterface cordova) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + cordova.getActivity().getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().startActivity(intent);
	}

	public void requestPermissions(CallbackContext callbackContext, String[] permissions, int requestCode, Activity activity) {
		this.callbackContext = callbackContext;
		this.requestCode = requestCode;
		this.permissions = permissions;
		activity.requestPermissions(permissions, requestCode);
	}

	/** Answers the waiting callback with "GRANTED", or with the denied permissions joined by commas. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (callbackContext == null || requestCode != this.requestCode) {
			return;
		}
		if (permissions.length == 0) {
			// a dismissed or cancelled request answers empty arrays: the requested permissions are denied
			permissions = this.permissions;
		}
		String denied = "";
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied += (denied.isEmpty() ? "" : ",") + permissions[i];
			}
		}
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, denied.isEmpty() ? "GRANTED" : denied));
		callbackContext = null;
	}
}
