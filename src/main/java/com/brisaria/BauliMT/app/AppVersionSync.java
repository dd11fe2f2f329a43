/*
 * Downloads the app-version rows for the configured line of business and app package, and writes
 * them into the local App_version table one row at a time. The column list is read from the
 * table's own schema, so only server keys that match local columns are copied. LAST_UPDATED_TIME
 * is stamped with the local clock, and otherValues is merged with the remote config defaults. The
 * stream fields are instance state so the finally block can close whatever was opened. Any failure
 * is logged and ends the sync, so rows already written stay written.
 */
package com.brisaria.BauliMT.app;

import com.brisaria.BauliMT.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVersionSync implements CompletionListener {
	
	static Logger logger = LoggerFactory.getLogger(AppVersionSync.class);
	InputStreamReader reader=null;
	BufferedReader bufferedReader=null;
	InputStream inputStream= null;
	
	
	@Override
	public void onComplete() {
		try {
				final String url = ConfigStore.getValue("SERVER_URL")+ "/index?action=fetchdata&cnName=App_Version&cnVal@@lob="+ ConfigStore.getValue("CLIENT_LOB")+"&cnVal@@appPkgName="+ AppSettings.projectKey;
				inputStream =  ServerUtilities.commonGET(url);
				if (inputStream != null) {
					reader = new InputStreamReader(inputStream, "UTF-8");
					bufferedReader = new BufferedReader(reader);
					// The body is parsed by Gson and then turned back into text for org.json; a
					// body that is not a JSON array throws here and is logged.
					JsonElement appVersionJsonArray = new JsonParser().parse(bufferedReader);
					final JSONArray appVersions = new JSONArray(appVersionJsonArray.toString());
					if(appVersions.length() > 0){
						JSONArray data = new JSONArray();
						// Column names come back in table order; every key in each row object is
						// one of these, so server fields with no matching column are dropped.
						JSONArray props = getTableColumns("App_version");
						// One object is reused across rows; each row sets every column again.
						JSONObject object = new JSONObject();
						for (int i = 0; i < appVersions.length(); i++) {
							JSONObject appVersion = appVersions.getJSONObject(i);
							for (int j = 0; j < props.length(); j++) {
								String key = props.getString(j);
								if(!key.equalsIgnoreCase("otherValues")){
									if(!key.equalsIgnoreCase("LAST_UPDATED_TIME")){
										// otherValues is skipped here; the server row's value is
										// merged with remote config below.
										object.put(key,appVersion.optString(key,""));
									}else{
										object.put(key,System.currentTimeMillis()+"");
									}
								}
							}
							// Fill in remote config values not already present in otherValues
							// a missing, null or empty value means the server row has no settings of its own
							String serverValues = appVersion.isNull("otherValues") ? "" : appVersion.optString("otherValues");
							JSONObject otherValues = new JSONObject(serverValues.isEmpty() ? "{}" : serverValues);
							for (RemoteConfigKey remoteConfigKey : RemoteConfigKey.values()) {
								// Keys the server row already has win over remote config, e.g.
								// server {"A":"1"} with keys A and B keeps A as "1" and takes B
								// from AppUpdater.remoteConfig.
								if(!otherValues.has(remoteConfigKey.name())){
									otherValues.put(remoteConfigKey.name(), AppUpdater.remoteConfig.getString(remoteConfigKey.name()));
								}
							}
							object.put("otherValues", otherValues.toString());
							data.put(object);
							// data holds exactly one row per call; removing index 0 afterwards
							// empties it, so the next pass inserts only its own row.
							Database.insertOrUpdate("App_version", data);
							data.remove(0);
						}
					}
				}
		} catch (Exception e) {
				logger.error("Exception : ",e);
		} finally {
				AppUtils.closeQuietly(bufferedReader, reader, inputStream);
		}
	}
	private JSONArray getTableColumns(String tableName) throws JSONException{
		final String sql = "pragma table_info("+tableName+")";
		final String columnsString = Database.executeRawQuery(sql).toString();
		JSONArray columns = new JSONArray();
		JSONArray columnJSONArray = new JSONArray(columnsString);
		for (int i = 0; i < columnJSONArray.length(); i++) {
			JSONObject colJSONObject = columnJSONArray.getJSONObject(i);
			columns.put(colJSONObject.getString("name"));
		}
		return columns;
	}
	
}
