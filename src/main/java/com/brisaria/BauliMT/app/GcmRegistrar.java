package com.brisaria.BauliMT.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's push registration token for a sender from the push service and keeps it;
 * a token already kept for the sender is handed on as not new.
 */
public class GcmRegistrar {

	public interface RegistrationListener {
		void onRegistered(String registrationId, boolean isNewRegistration);
	}

	private static final String PREFS_FILE = "GcmRegistrar";
	private final Context context;
	private final String senderId;

	public GcmRegistrar(Context context, String senderId) {
		this.context = context.getApplicationContext();
		this.senderId = senderId;
	}

	public void register(RegistrationListener listener) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(senderId, "");
		boolean isNew = registrationId.isEmpty();
		if (isNew) {
			registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
			prefs.edit().putString(senderId, registrationId).commit();
		}
		listener.onRegistered(registrationId, isNew);
	}
}
