package com.brisaria.BauliMT.app;

import com.brisaria.BauliMT.db.Database;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When triggered, fetches the remote settings and stores each key's value, with
 * LAST_UPDATED_TIME, into the FirebaseRemoteData table.
 */
public class RemoteConfigFetcher implements CompletionListener {

	static Logger logger = LoggerFactory.getLogger(RemoteConfigFetcher.class);

	// The remote settings instance, with each key's default in force until a fetch replaces it
	public static FirebaseRemoteConfig getRemoteConfig() {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		Map<String, Object> defaults = new HashMap<String, Object>();
		for (RemoteConfigKey remoteConfigKey : RemoteConfigKey.values()) {
			defaults.put(remoteConfigKey.name(), remoteConfigKey.getValue());
		}
		remoteConfig.setDefaults(defaults);
		return remoteConfig;
	}

	@Override
	public void onComplete() {
		AppUpdater.remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				// A failed fetch leaves the values in force (the last fetched or the defaults), and
				// those are stored.
				try {
					JSONArray data = new JSONArray();
					for (RemoteConfigKey remoteConfigKey : RemoteConfigKey.values()) {
						data.put(new JSONObject().put("key", remoteConfigKey.name()).put("value", AppUpdater.remoteConfig.getString(remoteConfigKey.name())));
					}
					data.put(new JSONObject().put("key", "LAST_UPDATED_TIME").put("value", System.currentTimeMillis() + ""));
					Database.insertOrUpdate("FirebaseRemoteData", data);
				} catch (Exception e) {
					logger.error("Exception : ", e);
				}
			}
		});
	}
}
