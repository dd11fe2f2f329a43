/*
 * Reads the device UUID from the private device_id preferences file. On first use it generates a
 * random UUID and stores it there, so later launches get the same value back.
 */
package com.brisaria.BauliMT.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's UUID: made on first use and kept in the app's preferences.
 */
public class DeviceUuid {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private final UUID uuid;

	public DeviceUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the ID is on disk before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public UUID getUuid() {
		return uuid;
	}
}
