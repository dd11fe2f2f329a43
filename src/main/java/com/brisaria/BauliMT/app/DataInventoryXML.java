package com.brisaria.BauliMT.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.BauliMT.db.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nodes: the forms that the page sends, kept in the AppsJobs table until the server takes them.
 * JobProcessor writes them; this class reads them.
 */
public class DataInventoryXML {

	static final String TABLE = "AppsJobs";

	public DataInventoryXML() {
	}

	/**
	 * @param path the file that once held the nodes; they are kept in AppsJobs now
	 */
	public DataInventoryXML(String path) {
	}

	/**
	 * @return the nodes due for posting: their parent (pKey = fKey) is submitted and no immediate post holds them
	 */
	public List<DataInventoryModel> getInventoryModels() {
		String user = CommonUtilities.USER_ID;
		JSONArray rows = query("SELECT * FROM " + TABLE + " WHERE (status!='submitted' AND uploadChoice='Send' AND userName=?"
				+ " AND reason='N/A') OR (status='submitted' AND uploadChoice='Send' AND userName=? AND blopUpload='false')",
				user, user);
		List<DataInventoryModel> models = new ArrayList<DataInventoryModel>();
		for (int i = 0; i < rows.length(); i++) {
			DataInventoryModel model = getDIM(rows.optJSONObject(i));
			if (model.getFKey().equalsIgnoreCase("N/A") || model.checkPkeystatus()) {
				getInventoryList(models, model);
			}
		}
		return models;
	}

	/**
	 * @return this user's last store-in node, while no store-out node has followed it
	 */
	public List<DataInventoryModel> getTimeLimitModels() {
		List<DataInventoryModel> models = new ArrayList<DataInventoryModel>();
		JSONArray rows = query("SELECT * FROM " + TABLE + " WHERE userName=? AND lower(categoryName) IN ('storein','storeout')"
				+ " ORDER BY dateInMilli DESC LIMIT 1", CommonUtilities.USER_ID);
		if (rows.length() > 0 && rows.optJSONObject(0).optString("categoryName").equalsIgnoreCase("StoreIn")) {
			models.add(getDIM(rows.optJSONObject(0)));
		}
		return models;
	}

	public DataInventoryModel getDIM(JSONObject row) {
		return new DataInventoryModel(row);
	}

	/**
	 * Adds the node unless an immediate post holds it and AppSettings.xmlNodeUnlockThreshold (minutes) has not passed since.
	 */
	public void getInventoryList(List<DataInventoryModel> inventoryList, DataInventoryModel model) {
		long engagedAt = model.row.optLong("engagedAt", 0);
		if (!"Y".equals(model.row.optString("isEngaged"))
				|| System.currentTimeMillis() - engagedAt > AppSettings.xmlNodeUnlockThreshold * 60000L) {
			inventoryList.add(model);
		}
	}

	/**
	 * @return false while the node whose pKey is fKey is kept and not submitted
	 */
	public static boolean checkPkeystatus(String fKey) {
		return query("SELECT reqId FROM " + TABLE + " WHERE pKey=? AND status!='submitted'", fKey).length() == 0;
	}

	/** Like Database.executeRawQuery, with bound values, and it closes its cursor (executeRawQuery leaves it open). */
	static JSONArray query(String sql, String... args) {
		JSONArray rows = new JSONArray();
		SQLiteDatabase db = Database.openReadableDataBace();
		if (db != null) {
			try (Cursor cursor = db.rawQuery(sql, args)) {
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
					rows.put(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	/**
	 * One node: a row of AppsJobs.
	 */
	public static class DataInventoryModel {

		private final JSONObject row;
		private String targetUrl;

		DataInventoryModel(JSONObject row) {
			this.row = row;
			this.targetUrl = get("targetUrl");
		}

		private String get(String column) {
			return row.optString(column, "N/A");
		}

		public boolean checkPkeystatus() {
			return DataInventoryXML.checkPkeystatus(getFKey());
		}

		public String getReqid() {
			return get("reqId");
		}

		public String getData() {
			return get("data");
		}

		public String getDataParam() {
			return get("dataParam");
		}

		public String getTargetUrl() {
			return targetUrl;
		}

		public void setTargetUrl(String targetUrl) {
			this.targetUrl = targetUrl;
		}

		public String getStatus() {
			return get("status");
		}

		public String getBlopUpload() {
			return get("blopUpload");
		}

		public String getBlopUploadUrls() {
			return get("blopUploadUrls");
		}

		public String getImageURIAttribute() {
			return get("imageURIAttribute");
		}

		public String getDateInMilli() {
			return get("dateInMilli");
		}

		public String getCategoryName() {
			return get("categoryName");
		}

		public String getInterServerEnable() {
			return get("interServerEnable");
		}

		public String getInterServerURL() {
			return get("interServerURL");
		}

		public String getClientLob() {
			return get("clientLob");
		}

		public String getOnline() {
			return get("online");
		}

		public String getReferenceId() {
			return get("referenceId");
		}

		public String getFKey() {
			return get("fKey");
		}
	}
}
