/*
 * Decides when a periodic background job should run an app update, using either Firebase Remote
 * Config data or a local App_version table. The mode is fixed once by the
 * APP_UPDATE_THROUGH_FIREBASE config value. scheduleJob registers the job with SmartScheduler, and
 * jobCallback runs the check on a background thread. If shouldUpdate allows it, the callback
 * lazily creates one shared handler, RemoteConfigFetcher or AppVersionSync, and calls onComplete.
 * shouldUpdate calls ensureTables first, so the table it queries exists.
 */
package com.brisaria.BauliMT.app;

import android.content.Context;
import android.util.Log;

import com.brisaria.BauliMT.db.Database;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppUpdater {
	static Logger logger = LoggerFactory.getLogger(AppUpdater.class);
	protected static FirebaseRemoteConfig remoteConfig;

	/**
	 * Read once when the class initializes; the mode counts as Firebase only when the value equals
	 * "true", ignoring case.
	 */
	public static final String firebaseUpdateEnabled = ConfigStore.getValue("APP_UPDATE_THROUGH_FIREBASE");
	
	/**
	 * In table mode, exceptions are logged and swallowed, so a failed check leaves the table as it
	 * was.
	 */
	protected static void ensureTables(){
		if(firebaseUpdateEnabled == null ||
				!firebaseUpdateEnabled.equalsIgnoreCase("true")){			
			try{
				JSONArray jsonRow = (JSONArray) Database.executeRawQuery("SELECT name FROM pragma_table_info('App_version');");
				if (jsonRow != null) {
					String[] colnames = tableColumns.split(",");
					// An older table with fewer columns than tableColumns lists (seven) is
					// dropped. For example, a six-column table is dropped here and recreated just
					// below with the current schema.
					if (jsonRow.length() < colnames.length) 
						Database.executeRawQuery("DROP TABLE IF EXISTS App_version");
				}
				
				if (!Database.checkExistingTables("App_version")) {
					Database.createNewTables(AppUpdater.createTableSql, true,  "appVersion",
							"App_version", "appVersion");						
				}
			}catch(Exception e){
				logger.error("Exception : " + e);				
			}
		}else{			
			// Firebase mode keeps remote values as key/value rows, including LAST_UPDATED_TIME.
			if (!Database.checkExistingTables("FirebaseRemoteData")) {
				Database.createNewTables("CREATE TABLE IF NOT EXISTS FirebaseRemoteData(key TEXT PRIMARY KEY,value Text)", true,  "key",
										 "FirebaseRemoteData", "key");						
			}
		}
	}
	
	protected abstract void onUpdateResult(String updateJson, String currentVersion);
	protected abstract void onUpdateJson(JSONObject versionObj);

	/**
	 * Returns false when AppSettings.uiUpdated is false, when the query returns null, when the
	 * stored time is 0, when the elapsed time is below THRESHOLD_LIMIT, or when parsing fails.
	 */
	protected static boolean shouldUpdate(){
		long lastSyncTime = 0;
		boolean canSync = false;
		if(AppSettings.uiUpdated){
			ensureTables();

			Object jsonRes = null;
			if(firebaseUpdateEnabled != null &&	firebaseUpdateEnabled.equalsIgnoreCase("true")){
				jsonRes = Database.executeRawQuery("SELECT value FROM FirebaseRemoteData WHERE key='LAST_UPDATED_TIME'");
			}else{
				jsonRes = Database.executeRawQuery("SELECT LAST_UPDATED_TIME AS value FROM App_version");
			}
			if (jsonRes != null) {
				try {
					JSONArray remoteConfigsJson = new JSONArray(jsonRes.toString());
					if (remoteConfigsJson.length() > 0) {
						// A row without value reads as "0" and so blocks syncing.
						lastSyncTime = Long.valueOf(remoteConfigsJson.getJSONObject(0).optString("value","0"));
						if (lastSyncTime == 0) {
							return canSync;
						}
						// Example: last sync 1,000,000 ms, now 1,500,000 ms and a threshold of
						// 600,000 give 500,000 < 600,000, so no sync yet.
						if ((System.currentTimeMillis() - lastSyncTime) < Long
								.valueOf(RemoteConfigKey.THRESHOLD_LIMIT.getValue().toString())) {
							return canSync;
						}
					}
					// Also reached when the query returns an empty array, so a missing row allows
					// a sync.
					canSync = true;
				} catch (Exception e) {
					logger.error("Error : " + e);
				}
			}
		}
		return canSync;
	}

	// Replaces any job with the same id and reports the newly added job to the callback
	protected static void scheduleJob(Context context, int networkType, int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag, long timeMillis){
		Job.Builder jobBuilder = new Job.Builder(jobId, callback, jobType, tag);
		jobBuilder.setIntervalMillis(timeMillis);
		jobBuilder.setRequiredNetworkType(networkType);
		// The first call's context fixes the scheduler instance used by all later calls.
		if(jobScheduler == null){
			jobScheduler = SmartScheduler.getInstance(context);
		}
		if(jobScheduler.contains(jobId)){
			jobScheduler.removeJob(jobId);
		}
		// The callback runs right away, but only when addJob accepts the job.
		if(jobScheduler.addJob(jobBuilder.build())){
			logger.info("JobId : " + jobId + " created successfully");
			callback.onJobScheduled(context, jobScheduler.getJob(jobId));
		}
	}

	/**
	 * Created on the first due run and reused afterwards; the choice of class is not revisited
	 * later.
	 */
	protected static CompletionListener updateHandler = null;
	protected static SmartScheduler.JobScheduledCallback jobCallback = new SmartScheduler.JobScheduledCallback() {
		/**
		 * @param context Provides a context to run the job
		 * @param params object that returns job information*/
		@Override
		public void onJobScheduled(Context context, Job params) {
			Log.v("FirebaseRemoteConfig","Awake");

			SmartScheduler.getInstance(context);
			Needle.onBackgroundThread().execute(new Runnable() {
				@Override
				public void run() {
					try {
						if(AppUpdater.shouldUpdate()){
							if(AppUpdater.updateHandler ==  null){
								if(AppUpdater.firebaseUpdateEnabled != null &&	AppUpdater.firebaseUpdateEnabled.equalsIgnoreCase("true")){
									AppUpdater.updateHandler = new RemoteConfigFetcher();
								}else{
									AppUpdater.updateHandler = new AppVersionSync();
								}
							}
							AppUpdater.updateHandler.onComplete();
						}
					}catch (Exception e) {
						Log.e("FirebaseRemoteConfig",String.valueOf(e.getMessage()));
					}
				}
			});
		}
	};
 
	private static SmartScheduler jobScheduler = null;
	
	private static String createTableSql = "CREATE TABLE IF NOT EXISTS App_version("
            +"appVersion TEXT,"
            +"appPkgName TEXT,"
            +"lob TEXT,"
            +"typeOfUpdate TEXT," 
            +"Link TEXT," 
            +"LAST_UPDATED_TIME TEXT," 
            +"otherValues TEXT," 
            +"PRIMARY KEY (appPkgName))";
	
	
	/**
	 * Used only for its column count in ensureTables, so it must list the same columns as
	 * createTableSql.
	 */
	private static String tableColumns = "appVersion,appPkgName,lob,typeOfUpdate,Link,LAST_UPDATED_TIME,otherValues";
}
