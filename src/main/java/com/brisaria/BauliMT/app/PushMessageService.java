/*
 * Handles each incoming push message: GCMPlugin builds its JSON, which is stored as a latestUpdate
 * row with its time, and AppSettings.lastUpdateNotification is then raised. A notification is
 * posted afterwards in every case, even when storing failed. The message's "id" serves as both the
 * notification id and the PendingIntent request code. A tap opens ApplicateProject with the URL
 * built for the message.
 */
package com.brisaria.BauliMT.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.brisaria.BauliMT.db.Database;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the app's push messages: each is kept in the latestUpdate table for the page, raises
 * AppSettings.lastUpdateNotification and shows a notification whose tap opens the message's page.
 */
public class PushMessageService extends GcmListenerService {

	/**
	 * The intent extra key under which a tapped notification carries its page URL.
	 */
	public static final String EXTRA_URL = "notificationUrl";
	/**
	 * Used only on Android 8 and later, where every notification needs a channel.
	 */
	private static final String CHANNEL_ID = "pushMessages";

	@Override
	public void onMessageReceived(String from, Bundle data) {
		JSONObject message = GCMPlugin.buildMessageJson(from, data.getString("message"), data.getString("category"));
		try {
			JSONObject row = new JSONObject();
			row.put("message", message.toString());
			// A message without "time" throws here, so neither the row nor the flag is written,
			// but the notification below is still shown.
			row.put("time", message.getString("time"));
			Database.insert("latestUpdate", new JSONArray().put(row));
			AppSettings.lastUpdateNotification = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showNotification(message);
	}

	private void showNotification(JSONObject message) {
		// optInt gives 0 when "id" is absent or not a number, so such messages share id 0: each
		// replaces the previous notification, and FLAG_UPDATE_CURRENT swaps in the newest URL.
		int notificationId = message.optInt("id");
		Intent open = new Intent(this, ApplicateProject.class);
		open.putExtra(EXTRA_URL, new NotificationUrlBuilder().buildNotificationUrl(message.toString()));
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent tap = PendingIntent.getActivity(this, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT);

		String text = message.optString("payload");
		// For example, with a limit of 100 a 130-character payload shows its first 100 characters
		// followed by "...".
		if (text.length() > AppSettings.pushNotificationTxtLength) {
			text = text.substring(0, AppSettings.pushNotificationTxtLength) + "...";
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating the channel on every message is allowed, because a channel that already
			// exists with the same values is left as it is.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.notificationicon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(tap)
				.setAutoCancel(true);
		// A later notify with the same id replaces this notification instead of adding another.
		manager.notify(notificationId, builder.build());
	}
}
