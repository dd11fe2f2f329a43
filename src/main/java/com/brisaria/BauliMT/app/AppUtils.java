/*
 * Static helpers that format the current time or a millisecond string as a date, compute the start
 * of the day a configured number of days before a given instant, reduce a JSON object to one key
 * in place, and close several streams while ignoring failures.
 */
package com.brisaria.BauliMT.app;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	/**
	 * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
	 * threads; returns null only if formatting throws.
	 */
	public static String getCurrentDateTime() {
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		String dateTime = null;
		try {
			dateTime = formatter.format(cal.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateTime;
	}
	
	/**
	 * Takes epoch milliseconds as text and formats them in the default time zone; a null or
	 * non-numeric string is printed and gives null instead of throwing.
	 */
	public static String formatDateMillis(String timeInMillis) {
		SimpleDateFormat formatter;
		String date;
		formatter = new SimpleDateFormat("dd-MM-yyyy");
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTimeInMillis(Long.valueOf(timeInMillis));
			date = formatter.format(cal.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			date = null;
		}
		return date;
	}
	
	/**
	 * Mutates and returns the same Calendar, so callers can use it in place.
	 */
	private static Calendar resetToMidnight(Calendar cal){
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
	
	/**
	 * Example: with logsKeepingDuration 7 and an input at 15:30 on the 10th, the result is
	 * midnight of the 3rd as a millisecond string; bad input gives null.
	 */
	public static String getMillisDaysAgo(String timeInMillis) {
		String date;
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTimeInMillis(Long.valueOf(timeInMillis));
			cal.add(Calendar.DAY_OF_YEAR, -AppSettings.logsKeepingDuration);
			resetToMidnight(cal);
			date = cal.getTimeInMillis() + "";
		} catch (Exception e) {
			e.printStackTrace();
			date = null;
		}
		return date;
	}
	
	public static JSONObject retainOnlyKey(JSONObject json, String key)
			throws JSONException {
		
		if (json != null) {
			// The names are copied before any removal, so deleting keys does not disturb this
			// loop; the same object is changed and returned.
			JSONArray array = json.names();
			
			for (int i = 0; i < array.length(); i++) {
				if (!key.equals(array.getString(i))) {
					json.remove(array.getString(i));
				}
			}
			
		}
		
		return json;
		
	}
	
	/**
	 * Each non-null argument is closed in turn, and a failing close is printed without stopping
	 * the rest.
	 */
	public static void closeQuietly(Closeable... maybeCloseable) {
		
		if (maybeCloseable != null) {
			for (int i = 0; i < maybeCloseable.length; i++) {
				try {
					if (maybeCloseable[i] != null) {
						maybeCloseable[i].close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
