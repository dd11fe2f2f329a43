/*
 * Builds the details intent from a package: URI made of AppSettings.projectKey. If no activity
 * handles it, the general manage-applications screen is opened instead.
 */
package com.brisaria.BauliMT.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

/**
 * Cordova plugin; "openCache" opens this app's system details page and answers success. Other
 * actions are rejected.
 */
public class Settings extends CordovaPlugin {
	@Override
	public boolean execute(String action, CordovaArgs args,
			final CallbackContext callbackContext) {

		if (action.equals("openCache")) {
			try {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + AppSettings.projectKey));
				cordova.getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {

				// The callback reports success in both cases, so the caller cannot tell which
				// screen opened.
				Intent intent = new Intent(
						android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
				cordova.getActivity().startActivity(intent);
			}
			callbackContext.success();
			return true;
		}
		return false;

	}
}
