package com.brisaria.BauliMT.app;

import android.database.sqlite.SQLiteDatabase;

import com.brisaria.BauliMT.db.Database;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes each outlet's distance in meters from the current position into the "distance" column of
 * the GEOFENCE_DATA_TABLE, so that the page can sort the outlets by it.
 */
public class OutletDistanceUpdater {

	/** false when no outlet table is configured; while no position is known yet it writes nothing. */
	public boolean updateConfiguredTables() {
		String table = ConfigStore.getValue("GEOFENCE_DATA_TABLE");
		Coordinates position = Coordinates.getInstance();
		if (table == null || table.isEmpty()) {
			return false;
		}
		if (position.getLatitude() == 0) {
			return true;
		}
		if (!Database.isFieldExist(table, "distance")) {
			Database.execSQL("ALTER TABLE " + table + " ADD COLUMN distance REAL");
		}
		JSONArray outlets = (JSONArray) Database.executeRawQuery("SELECT rowid AS outletRowId,latitude,longitude FROM " + table + " WHERE latitude IS NOT NULL AND latitude !=''");
		SQLiteDatabase db = Database.getWritableDatabase();
		for (int i = 0; i < outlets.length(); i++) {
			JSONObject outlet = outlets.optJSONObject(i);
			double distance = GeofenceTracker.getInstance().distanceMeters(position.getLatitude(), position.getLongitude(),
					Double.parseDouble(outlet.optString("latitude")), Double.parseDouble(outlet.optString("longitude")));
			db.execSQL("UPDATE " + table + " SET distance=? WHERE rowid=?", new Object[] { distance, outlet.optLong("outletRowId") });
		}
		return true;
	}
}
