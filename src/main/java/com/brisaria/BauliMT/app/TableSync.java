/*
 * Downloads table data from the server as one streamed JSON response and writes it into local
 * SQLite tables, then fetches any further pages of each table separately. syncDataFromServer reads
 * the response token by token, so its top-level keys must arrive in order: the table list, the
 * drop flag and the schema before "data". parseAndSaveRows turns each table's row array into
 * batches for insertTablesFromSchema, which projects rows onto the schema columns, creates the
 * table and sends an INSERT_OR_UPDATE request. After a table's last page, its fetch start time is
 * stored in TABLE_TIMESTAMP and sent back on the next sync, so only rows changed since then are
 * requested.
 */
package com.brisaria.BauliMT.app;

import android.net.Uri;

import com.brisaria.BauliMT.db.Database;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class TableSync {
	/**
	 * Table names taken from the keys of the CHANGELESS_TABLES config; a missing or malformed
	 * value leaves it empty, so every table stays subject to the syncEnabled check in
	 * parseAndSaveRows.
	 */
	static JSONObject changelessTables = new JSONObject();
	
	static{
		String CHANGELESS_TABLES = ConfigStore.getValue("CHANGELESS_TABLES");
		if (CHANGELESS_TABLES != null && !CHANGELESS_TABLES.isEmpty()) {
			try {
				changelessTables = new JSONObject(CHANGELESS_TABLES);
			} catch (JSONException e) {
				changelessTables = new JSONObject();
			}
		}
	}
	
	/**
	 * Any failed request, parse error or stop request propagates to the caller, and the main
	 * stream is closed in the finally block. A dataFetchLimit of -1 limits each table to the rows
	 * returned in the first response.
	 */
	public static void syncDataFromServer(String USER_NAME, int commitLimit, boolean BACKGROUND_IMG_DOWNLOAD,
										  String imageDirectory, int dataFetchLimit,boolean progressBarEnabled)throws Exception {
		ObjectMapper reader = new ObjectMapper();
		int SKIP = 0;
		int limit = dataFetchLimit;
		String DATA_FETCH_URL = null;
		String AWS_LAMBDA_URL = ConfigStore.getValue("AWS_LAMBDA_URL");

		// A configured AWS_LAMBDA_URL replaces SERVER_URL/index as the endpoint for the first
		// request and for every page request.
		if (AWS_LAMBDA_URL == null) {
			DATA_FETCH_URL = ConfigStore.getValue("SERVER_URL")
					+ "/index?origin=mobile&action=dataFetchFromServerConfig&lob=" + ConfigStore.getValue("CLIENT_LOB") + "&userName="
					+ USER_NAME + "&SCHEMACONF=BACKGROUND_SYNC";
		} else {
			DATA_FETCH_URL = AWS_LAMBDA_URL
					+ "?origin=mobile&action=dataFetchFromServerConfig&lob=" + ConfigStore.getValue("CLIENT_LOB") + "&userName=" + USER_NAME
					+ "&SCHEMACONF=BACKGROUND_SYNC";
		}
		InputStream stream = null;
		String TABLE_TIMESTAMP_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS TABLE_TIMESTAMP"
				+ "(tableName TEXT PRIMARY KEY," + "timestamp INTEGER);";
		// The table is created before it is queried, so the first sync on a device reads an empty
		// result instead of failing.
		Database.createNewTables(TABLE_TIMESTAMP_TABLE_QUERY, false, null, "TABLE_TIMESTAMP", null);
		
		// Turns rows such as {tableName:"ITEMS", timestamp:"1700"} into a map {"ITEMS":"1700"}
		// that is sent URI-encoded with the first request.
		JSONArray jArray = (JSONArray) Database.executeRawQuery("SELECT * FROM TABLE_TIMESTAMP");
		JSONObject lastModifiedDate = new JSONObject();
		int t = 0;
		while(t < jArray.length()){
			lastModifiedDate.put(jArray.getJSONObject(t).getString("tableName"), jArray.getJSONObject(t).getString("timestamp"));
			t++;
		}
		
		if(lastModifiedDate.length()>0){
			DATA_FETCH_URL += "&lastModifiedDate="+Uri.encode(lastModifiedDate.toString())+"&SKIP="+SKIP+"&LIMIT="+limit;
		}
		else{
			DATA_FETCH_URL += "&SKIP="+SKIP+"&LIMIT="+limit;
		}
		try {
			// Taken before the first request and later stored as each table's timestamp, so rows
			// changed while this download runs are still newer than the stored mark.
			long start = System.currentTimeMillis();
			stream = ServerUtilities.commonGET(DATA_FETCH_URL);
			if (stream == null) {
				throw new Exception("Data fetch request failed");
			}
			
			JsonParser jsonParser = new JsonFactory().createParser(stream);
			JSONObject tableSchemaObj = new JSONObject();
			JSONObject rowCountTblWise = new JSONObject();
			JSONObject rowsObject = new JSONObject();
			boolean dropAndInsertState = false;
			int logSkip = 0;
			// Jackson closes the parser when nextToken reaches the end of input, and that is what
			// ends this loop.
			while (true) {
				if (jsonParser.isClosed()) {
					break;
				}
				jsonParser.nextToken();
				String fieldname = jsonParser.currentName();
				// Every token is checked by its current name, so these branches act on whichever
				// matching key comes next, at any depth the parser is at.
				if("BACKEND_SYNC_TABLES".equalsIgnoreCase(fieldname)) {
					if (jsonParser
							.nextToken() == JsonToken.START_OBJECT) {
						TreeNode o = reader
								.readTree(jsonParser);
						rowsObject = new JSONObject(o.toString());
					}
				} else if ("dropAndInsert".equalsIgnoreCase(fieldname)) {
					JsonToken dropAndInsertJsonToken = jsonParser.nextToken();
					if (dropAndInsertJsonToken == JsonToken.VALUE_TRUE) {
						dropAndInsertState = true;
					}
				} else if ("schema".equalsIgnoreCase(fieldname)) {
					if (jsonParser
							.nextToken() == JsonToken.START_OBJECT) {
						TreeNode o = reader
								.readTree(jsonParser);
						tableSchemaObj = new JSONObject(o.toString());
					}
				} else if ("data".equalsIgnoreCase(fieldname)) {
					jsonParser.nextToken();
					// Loops only while the next token is a field name, so each handled table's
					// value must be fully read before the next table key is seen.
					while (jsonParser.nextToken() == JsonToken.FIELD_NAME) {
						String tableName = jsonParser.currentName();
						if ("ROW_COUNT_TABLE_WISE".equalsIgnoreCase(tableName)) {
							if (jsonParser
									.nextToken() == JsonToken.START_OBJECT) {
								TreeNode o = reader
										.readTree(jsonParser);
								rowCountTblWise = new JSONObject(o
										.toString());
							}
						} else if (rowsObject.has(tableName)) {
							String backEndWiseDisplayDataProgress="BACKEND_SYNC";
							String inProgressDisplayDataProgressStatus="IN PROGRESS";
							String inProgressDisplayDataProgressDesc="DATA LOADING.. PLEASE WAIT!";
							String completedDisplayDataProgressStatus="COMPLETED";
							String completedDisplayDataProgressDesc="DATA LOADING COMPLETED!";
							logSkip = 0;
							// A table missing from ROW_COUNT_TABLE_WISE counts as 0, which turns
							// off progress rows for it.
							int totalRows = rowCountTblWise.optInt(tableName);
							if (totalRows > 0){
								updateDataProgress(backEndWiseDisplayDataProgress, tableName, totalRows, logSkip, (totalRows-logSkip), inProgressDisplayDataProgressStatus,
										inProgressDisplayDataProgressDesc, progressBarEnabled);
							}
							JSONObject tableSchema = new JSONObject();
							tableSchema.put(tableName, tableSchemaObj.getJSONObject(tableName));
							// The first page comes from the main stream with insertRows true, so
							// the drop requested by dropAndInsert applies only to that page's
							// first batch.
							parseAndSaveRows(jsonParser, tableSchemaObj, rowsObject, commitLimit, true,
									dropAndInsertState, tableName, tableSchema, BACKGROUND_IMG_DOWNLOAD, reader);
							
							// fetch the remaining pages of this table
							while (true) {
								// Example: limit 500 and totalRows 1200 request pages at SKIP 500
								// and 1000, then logSkip 1500 ends the loop.
								logSkip = logSkip + limit;
								if (totalRows > 0){
									updateDataProgress(backEndWiseDisplayDataProgress, tableName, totalRows, logSkip, (totalRows-logSkip), inProgressDisplayDataProgressStatus,
											inProgressDisplayDataProgressDesc, progressBarEnabled);
								}
								if (logSkip >= rowCountTblWise.optInt(tableName) || dataFetchLimit == -1) {
									// With a zero or missing row count the table gets a completed
									// progress row but no timestamp, drop notice or image
									// download.
									if (rowCountTblWise.optInt(tableName) != 0) {
										if (totalRows > 0) {
											updateDataProgress(backEndWiseDisplayDataProgress, tableName, 0, 0, 0,
													completedDisplayDataProgressStatus, completedDisplayDataProgressDesc, progressBarEnabled);
										}
										saveTableTimestamp(tableName, start);
										
										if (dropAndInsertState) {
											notifyDropAndInsertUpdate(USER_NAME);
										}
										downloadBackgroundImages(imageDirectory, tableName, BACKGROUND_IMG_DOWNLOAD);
										break;
									}
									updateDataProgress(backEndWiseDisplayDataProgress, tableName, 0, 0, 0,
											completedDisplayDataProgressStatus, completedDisplayDataProgressDesc, progressBarEnabled);
									break;
								}
								
								AWS_LAMBDA_URL = ConfigStore.getValue("AWS_LAMBDA_URL");
								if (AWS_LAMBDA_URL == null) {
									DATA_FETCH_URL = ConfigStore.getValue("SERVER_URL")
											+ "/index?action=stageWiseFetchDataWithNativeQuery&lob="
											+ ConfigStore.getValue("CLIENT_LOB") + "&queryName="
											+ tableName + "_LIMIT_WISE&isCompress=true";
								} else {
									DATA_FETCH_URL = AWS_LAMBDA_URL
											+ "?action=stageWiseFetchDataWithNativeQuery&lob=" + ConfigStore.getValue("CLIENT_LOB")
											+ "&queryName=" + tableName + "_LIMIT_WISE&isCompress=true";
								}
								// Page requests send this table's own timestamp as plain text, or
								// "0" when the table has none, instead of the whole encoded map.
								if (lastModifiedDate.length() > 0) {
									String tableTimeStamp = "0";
									if (lastModifiedDate.has(tableName)){
										tableTimeStamp = lastModifiedDate.getString(tableName);
									}
									DATA_FETCH_URL += "&lastModifiedDate=" + tableTimeStamp
											+ "&SKIP=" + logSkip + "&LIMIT=" + dataFetchLimit;
								} else {
									DATA_FETCH_URL += "&SKIP=" + logSkip + "&LIMIT="
											+ dataFetchLimit;
								}
								
								InputStream pageStream = null;
								try {
									pageStream = ServerUtilities
											.commonGET(DATA_FETCH_URL);
									JsonParser jParser = new JsonFactory()
											.createParser(pageStream);
									// Each call consumes at most one row array, and a token that
									// is not an array start is simply skipped, so repeated calls
									// read the page until the parser closes.
									while (!jParser.isClosed()) {
										parseAndSaveRows(jParser, tableSchemaObj,
												rowsObject, commitLimit, false, false, tableName,
												tableSchema, BACKGROUND_IMG_DOWNLOAD, reader);
									}
								} catch (Throwable e) {
									// any failure of a page stops the sync
									if (pageStream != null) {
										pageStream.close();
									}
									throw e;
								}
								// a page request that returned no stream failed
								if (pageStream == null) {
									throw new Exception("Page request failed for " + tableName);
								}
								pageStream.close();
							}
						}
					}
				}
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}


	/**
	 * For each table key in data, the rows are reparsed from their string form, rebuilt with
	 * exactly the comma-separated columns in the schema's "fields", and sent as one
	 * INSERT_OR_UPDATE request after the table is created from its "parameter" column definitions.
	 */
	public static void insertTablesFromSchema(JSONObject schema, JSONObject data,
                                              boolean dropAndInsertState) throws JSONException {
		if (data.length() > 0) {
			Iterator<String> itr = data.keys();
			while (itr.hasNext()) {
				JSONObject request = null;
				JSONArray rows = new JSONArray();
				String tableName = itr.next();
				JSONArray newRows = new JSONArray(data.getString(tableName));
				String[] tableColumns = schema.getJSONObject(tableName).getString("fields").split(",");
				for (int i = 0; i < newRows.length(); i++) {
					JSONObject rowObject = new JSONObject();
					JSONObject resultrow = newRows.getJSONObject(i);
					// Example: fields "id,name" and row {"id":1,"x":2} give {"id":1,"name":""};
					// extra keys are dropped and missing ones become empty strings.
					for (int j = 0; j < tableColumns.length; j++) {
						if (resultrow.has(tableColumns[j])) {
							if (resultrow.get(tableColumns[j]) != null) {
								rowObject.put(tableColumns[j], resultrow.get(tableColumns[j]));
							} else {
								rowObject.put(tableColumns[j], "");
							}
						} else {
							rowObject.put(tableColumns[j], "");
						}
					}
					rows.put(rowObject);
				}
				JSONArray indexedColumns;
				JSONArray indexName;
				boolean indexFlag = false;
				// indexConf must hold both the indexName and indexCols arrays, or getJSONArray
				// throws JSONException.
				if (schema.getJSONObject(tableName).has("indexConf")) {
					indexFlag = true;
					indexName = schema.getJSONObject(tableName).getJSONObject("indexConf")
							.getJSONArray("indexName");
					indexedColumns = schema.getJSONObject(tableName).getJSONObject("indexConf")
							.getJSONArray("indexCols");
				} else {
					indexName = null;
					indexedColumns = null;
				}
				// Dropping comes before CREATE TABLE IF NOT EXISTS, so the table is rebuilt from
				// the current schema before the new rows go in.
				if (dropAndInsertState) {
					Database.dropTable(tableName);
				}
				Database.createNewTables("CREATE TABLE IF NOT EXISTS " + tableName + "("
						+ schema.getJSONObject(tableName).getString("parameter") + ");", indexFlag,
						indexName, tableName, indexedColumns);
				request = new JSONObject();
				request.put("methodName", "INSERT_OR_UPDATE");
				request.put("tableName", tableName);
				request.put("condition", "");
				request.put("data", rows);
				DbRequestHandler.dispatch(request);
			}
		}
	}
	
	/**
	 * Reads one token; only when it starts an array does it read that array's row objects and save
	 * them in batches of commitLimit rows through insertTablesFromSchema.
	 */
	public static void parseAndSaveRows(JsonParser jsonParser, JSONObject schema,
										JSONObject data, int commitLimit, boolean insertRows, boolean dropAndInsertState,
										String table, JSONObject tableSchema, boolean isBgImgDownload, ObjectMapper reader) throws Exception {
		JSONObject data2Save = new JSONObject();
		JSONArray rows = new JSONArray();
		JsonToken jsonToken = jsonParser.nextToken();
		if (jsonToken == JsonToken.START_ARRAY) {
			jsonParser.currentToken();
			jsonParser.getText();

			jsonParser.currentToken();
			// With commitLimit 0 or less this count never reaches zero, so all rows are kept and
			// saved once after the array ends.
			int commitCount = commitLimit;
			boolean commit = true;
			boolean insert = true;
			while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
				ObjectNode rowNode = (ObjectNode) reader.readTree(jsonParser);
				// a stop request ends the sync unless the table never changes
				if (DownloadService.syncEnabled && !changelessTables.has(table)) {
					DownloadService.syncEnabled = false;
					throw new Exception("Thread has been interrupted");
				}
				JSONObject rowObj = new JSONObject(rowNode.toString());
				rows.put(rowObj);
				commitCount--;
				// The first full batch of a call with insertRows true carries dropAndInsertState.
				// Clearing insertRows and insert means later batches and the remainder never drop
				// the table again.
				if (commitCount == 0 && insertRows) {
					data2Save.put(table, rows);
					insertTablesFromSchema(tableSchema, data2Save, dropAndInsertState);
					data2Save = new JSONObject();
					rows = new JSONArray();
					commitCount = commitLimit;
					commit = false;
					insert = false;
					insertRows = false;
					continue;
				}
				// A partly filled batch keeps collecting, and commit marks that rows may be left
				// for the flush after the loop.
				if (commitCount != 0) {
					commit = true;
					continue;
				}
				// Example: commitLimit 3 and 7 rows with insertRows true save rows 1–3 with the
				// drop flag, rows 4–6 here without it, and row 7 after the loop.
				data2Save.put(table, rows);
				insertTablesFromSchema(tableSchema, data2Save, false);
				data2Save = new JSONObject();
				rows = new JSONArray();
				commitCount = commitLimit;
				commit = false;
			}
			// Saves the leftover rows; insert is still true only if no batch was saved, in which
			// case the drop flag applies to these rows.
			if (commit) {
				if (rows.length() > 0) {
					data2Save.put(table, rows);
					if (insert) {
						insertTablesFromSchema(tableSchema, data2Save, dropAndInsertState);
					} else {
						insertTablesFromSchema(tableSchema, data2Save, false);
					}
				}
			}
		}
	}
	
	/**
	 * Upserts one TABLE_TIMESTAMP row keyed by table name, replacing the mark from the previous
	 * sync.
	 */
	public static void saveTableTimestamp(String tableName, long date) throws JSONException {
		JSONObject requestData = new JSONObject();
		requestData.put("methodName", "INSERT_OR_UPDATE");
		requestData.put("tableName", "TABLE_TIMESTAMP");
		requestData.put("condition", "");
		JSONObject param = new JSONObject();
		param.put("tableName", tableName);
		param.put("timestamp", date);
		requestData.put("data", new JSONArray().put(param));
		DbRequestHandler.dispatch(requestData);
	}
	
	/**
	 * Runs only when background download is on and BackgroundImgDownloadConfig has an entry for
	 * this table. That entry alone is passed to a new thread, so the download does not block the
	 * sync.
	 */
	public static void downloadBackgroundImages(String imageDirectory, String table,
                                                boolean isBgImgDownload) throws JSONException {
		if(isBgImgDownload) {
			String bgDownloadConfig = ConfigStore.getValue("BackgroundImgDownloadConfig");
			if(bgDownloadConfig != null && !bgDownloadConfig.isEmpty()) {
				JSONObject bgDownloadConfigObj = new JSONObject(bgDownloadConfig);
				if(bgDownloadConfigObj.has(table)) {
					JSONObject queryParams = new JSONObject();
					queryParams.put("dirName", imageDirectory);
					JSONObject bgDownloadConfigNew = AppUtils.retainOnlyKey(bgDownloadConfigObj, table);
					queryParams.put("downloadImgConfig", bgDownloadConfigNew);
					DownloadImageInBackground dImg=new DownloadImageInBackground(queryParams);
					new Thread(dImg).start();
				}
			}
		}
	}
	
	/**
	 * Always uses SERVER_URL, even when AWS_LAMBDA_URL is set. Failures are printed and swallowed,
	 * so they never abort the sync.
	 */
	public static void notifyDropAndInsertUpdate(String userName) {
		try {
			InputStream response = ServerUtilities.commonGET(ConfigStore.getValue("SERVER_URL")
					+ "/index?action=dataFetch&method=updateUserDropAndInsertValue&lob=" + ConfigStore.getValue("CLIENT_LOB") + "&userName="
					+ userName);
			if (response != null) {
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one DATAPROGRESSREPORT row only when the caller enables it and the
	 * DATA_PROGRESS_BAR_FEATURE_ENABLE config is "true". Any exception, including a missing config
	 * value, is printed and ignored.
	 */
	public static void updateDataProgress(String dataFeature, String dataTableName,
                                           int totalDataCount, int savedDataCount, int pendingDataCount,
                                           String dataProgressStatus, String dataProgressDescription, boolean progressBarEnabled) {
		try {
			if (progressBarEnabled==true && ConfigStore.getValue("DATA_PROGRESS_BAR_FEATURE_ENABLE")
					.equalsIgnoreCase("true")) {
				JSONArray dataProgressArray = new JSONArray();
				JSONObject dataProgressObject = new JSONObject();
				dataProgressObject.put("dataFeature", dataFeature);
				dataProgressObject.put("dataTableName", dataTableName);
				dataProgressObject.put("totalDataCount", totalDataCount);
				dataProgressObject.put("savedDataCount", savedDataCount);
				dataProgressObject.put("pendingDataCount", pendingDataCount);
				dataProgressObject.put("dataProgressStatus", dataProgressStatus);
				dataProgressObject.put("dataProgressDescription", dataProgressDescription);
				dataProgressArray.put(dataProgressObject);
				Database.insertOrUpdate("DATAPROGRESSREPORT", dataProgressArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
