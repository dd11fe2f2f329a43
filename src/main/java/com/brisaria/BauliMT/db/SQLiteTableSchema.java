/*
 * Describes the app's own tables as JSON, one entry per table holding its CREATE statement,
 * optional index, a dummy row and the WHERE clause that finds that row.
 */
package com.brisaria.BauliMT.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tables that the app itself owns, keyed by table name. The dummy row has every column of the
 * schema, so it inserts only while the table still has them; deleteQuery removes it again.
 */
public class SQLiteTableSchema {

	/**
	 * JobProcessor fills these columns from its NODE_KEYS by index, so this order must stay in
	 * step with that array.
	 */
	public static final String[] APPS_JOBS_COLUMNS = { "reqId", "data", "targetUrl", "dataParam",
			"imageURIAttribute", "date", "isEditableNode", "currDate", "uploadChoice", "userName", "categoryName",
			"logCategory", "status", "reason", "blopUpload", "blopUploadUrls", "pKey", "fKey", "interServerEnable",
			"interServerURL", "clientLob", "online", "referenceId", "isEngaged", "engagedAt", "dateInMilli" };

	public JSONObject tableSchema() {
		JSONObject schema = new JSONObject();
		try {
			StringBuilder jobsQuery = new StringBuilder("CREATE TABLE IF NOT EXISTS AppsJobs (reqId TEXT PRIMARY KEY");
			JSONObject jobsDummy = new JSONObject();
			for (String column : APPS_JOBS_COLUMNS) {
				if (!column.equals("reqId")) {
					// Only dateInMilli is INTEGER and all others are TEXT, giving for example
					// "(reqId TEXT PRIMARY KEY, data TEXT, ..., dateInMilli INTEGER)".
					jobsQuery.append(", ").append(column).append(column.equals("dateInMilli") ? " INTEGER" : " TEXT");
				}
				// Every column of the dummy row gets "0", and reqId is then replaced by
				// SCHEMA_CHECK so that deleteQuery can find the row.
				jobsDummy.put(column, "0");
			}
			jobsDummy.put("reqId", "SCHEMA_CHECK");
			schema.put("AppsJobs", table("AppsJobs", jobsQuery.append(")").toString(), "AppsJobs_status_index",
					"status,uploadChoice,userName", jobsDummy, "WHERE reqId='SCHEMA_CHECK'"));

			// id is left out because an INTEGER PRIMARY KEY column is assigned automatically on
			// insert.
			JSONObject updateDummy = new JSONObject().put("message", "SCHEMA_CHECK").put("time", "0");
			schema.put("latestUpdate", table("latestUpdate", "CREATE TABLE IF NOT EXISTS latestUpdate "
					+ "(id INTEGER PRIMARY KEY, message TEXT, time TEXT)", "", "", updateDummy,
					"WHERE message='SCHEMA_CHECK'"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return schema;
	}

	private JSONObject table(String tableName, String query, String indexName, String indexCols, JSONObject dummyData,
			String deleteQuery) throws JSONException {
		// indexReq is true only when an index name is given, and SQLiteHelper checks it before
		// building the index.
		return new JSONObject().put("tableName", tableName).put("query", query).put("indexReq", indexName.length() > 0)
				.put("indexName", indexName).put("indexCols", indexCols).put("dummyData", dummyData)
				.put("deleteQuery", deleteQuery);
	}
}
