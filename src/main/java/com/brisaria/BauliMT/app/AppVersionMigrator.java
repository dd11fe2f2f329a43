/*
 * Detects when the installed app version differs from the one recorded in private preferences.
 * When it does, this rebuilds the AppsJobs table from its current schema, keeping the columns the
 * old and new tables share, and then queues a device-details upload job. checkVersion is the entry
 * point: it compares the versions, calls recreateAppsJobsTable and then sendDeviceDetails, and
 * only afterwards records the new version. The preferences handle is cached in an instance field
 * after the first call.
 */
package com.brisaria.BauliMT.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.brisaria.BauliMT.db.Database;
import com.brisaria.BauliMT.db.SQLiteTableSchema;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVersionMigrator {


    private static Logger logger = LoggerFactory.getLogger(AppVersionMigrator.class);

    /**
     * Loaded on the first checkVersion call and reused afterwards, so later calls do not look the
     * preferences up again from the passed Context.
     */
    private SharedPreferences preferences = null;

    /**
     * On the first run there is no logged version, so nothing is migrated and the current version
     * is only stored. Example: logged "1.2" against installed "1.3" triggers the rebuild and the
     * upload, while "1.3" against "1.3" only writes the same value again.
     */
    public void checkVersion(Context context){

        String appVersion = null;

        if(preferences == null)
            preferences = context.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);

        String loggedVersion = preferences.getString("LOGGED_APP_VERSION", null);

        // The package's own versionName is read here. If the lookup fails, appVersion stays null
        // and the whole update below is skipped, leaving the logged version untouched so the
        // comparison repeats on the next call.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Exception : " , e);
        }

        if(appVersion != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(loggedVersion != null){
                if(!appVersion.equals(loggedVersion)){
                    //will be recreating the appsJobs table
                    editor.putString("DropTables", "true");
                    // The DropTables flag set just above is only persisted by the commit at the
                    // end, together with the new version. The rebuild and the upload job both run
                    // before that version is recorded.
                    recreateAppsJobsTable();
                    sendDeviceDetails(appVersion);
                }

            }

            // Written on every check where the version was read, so the first run seeds the value
            // that later launches compare against.
            editor.putString("LOGGED_APP_VERSION", appVersion);
            // commit writes synchronously, unlike apply, so the version is stored before
            // checkVersion returns.
            editor.commit();
        }

    }

    /**
     * Any exception is logged and swallowed. Steps that already ran are not undone, so a failure
     * after the rename can leave the rows only in AppsJobs_OLD.
     */
    public void recreateAppsJobsTable() {
        try {

            logger.info("=====AppsJobs : Recreating --> ");

            // The rename must come first, because the fresh table is created under the original
            // name.
            Database.execSQL("ALTER TABLE AppsJobs RENAME TO AppsJobs_OLD");

            logger.info("=====AppsJobs : Table altered to OLD --> ");

            SQLiteTableSchema schema = new SQLiteTableSchema();
            // The create statement comes from the query key of the AppsJobs entry in the schema
            // description. A missing entry throws JSONException and stops the rebuild after the
            // rename.
            JSONObject tableSchema = schema.tableSchema();
            JSONObject appJobs = tableSchema.getJSONObject("AppsJobs");
            String jobsQuery = appJobs.getString("query");
            Database.execSQL(jobsQuery);

            // Builds a comma-separated list of the columns present in both the old and the new
            // table. Example: old columns id,name,status and new columns id,name,priority give
            // "id,name". Dropped columns are discarded and added ones are left to the new table's
            // defaults.
            String getColQuery = "select group_concat(name,',') as cols from pragma_table_info('AppsJobs_OLD') where name in (select name from pragma_table_info('AppsJobs'))";

            JSONArray jsonArrayTab = (JSONArray) Database.executeRawQuery(getColQuery);
            String colString = jsonArrayTab.getJSONObject(0).getString("cols");

            // The same list is used on both sides of the copy, so each value lands in the column
            // of the same name.
            String copyDataQEry = "INSERT INTO AppsJobs("+colString+") SELECT "+colString+" FROM AppsJobs_OLD;";
            Database.execSQL(copyDataQEry);
            // The old table is dropped only after the copy succeeds, since an exception during the
            // copy jumps straight to the catch.
            copyDataQEry = "DROP TABLE IF EXISTS AppsJobs_OLD;";
            Database.execSQL(copyDataQEry);

            logger.info("=====AppsJobs : Recreating ends--> ");

        } catch (Exception e) {
            logger.error("=====AppsJobs Schema check(Exception) -- ", e);
        }

    }

    /**
     * Builds a nested JSON job describing this device and the new version and hands it to
     * JobQueue. Only the first deviceInfo row and the first userName row are used. An empty
     * application_data result makes getJSONObject(0) throw, which is logged, and nothing is
     * queued.
     */
    public void sendDeviceDetails(String appVersion){
        Object resp = Database.executeRawQuery("Select * from deviceInfo");

        String userNameQry = "Select * from application_data where property='userName'";
        Object usrResp = Database.executeRawQuery(userNameQry);
        if(resp != null && usrResp != null){
            try {
                // Both raw results are parsed again from their string form as JSON arrays of row
                // objects.
                JSONArray response = new JSONArray(resp.toString());

                String userName = new JSONArray(usrResp.toString()).getJSONObject(0).getString("value");

                // No job is built when deviceInfo has no rows.
                if(response.length() > 0 && userName != null){
                    JSONObject jsonObject = response.getJSONObject(0);

                    Iterator<String> it = jsonObject.keys();

                    JSONObject deviceData = new JSONObject();
                    // Every column of the first deviceInfo row is copied as a field. The fixed
                    // fields below are added afterwards and overwrite any column with the same
                    // name.
                    while(it.hasNext()){
                        String key = it.next().toString();
                        deviceData.put(key, jsonObject.get(key));
                    }
                    deviceData.put("appVersion", appVersion);

                    // One millisecond timestamp serves as the referenceNo suffix, the postReqID
                    // and engagedAt, tying these fields of the same job together.
                    String uniqueID = System.currentTimeMillis() + "";

                    deviceData.put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    deviceData.put("time", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "");
                    deviceData.put("feature", "AppDeviceDetails");
                    deviceData.put("component", "AppDeviceDetailsComp");
                    deviceData.put("userName", userName);
                    JSONObject header = new JSONObject();

                    JSONObject object = new JSONObject();
                    // data, header and later details are stored as strings holding JSON rather
                    // than as nested objects, so each level must be parsed separately; the empty
                    // header becomes "{}".
                    object.put("data", String.valueOf(deviceData));
                    object.put("referenceNo", userName + ":" + uniqueID);
                    object.put("header", header+"");
                    object.put("user", userName);

                    JSONArray objects = new JSONArray();
                    objects.put(object);

                    JSONObject detailsObj = new JSONObject();
                    detailsObj.put("action", "AppDetails");
                    detailsObj.put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    detailsObj.put("dateToCheck", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "");
                    detailsObj.put("docChoice", "Send");
                    detailsObj.put("objectClass", "AppDetails");
                    detailsObj.put("upType", "AppDetails");
                    detailsObj.put("objects", objects);
                    detailsObj.put("details", "App Details");

                    // These fields describe the upload job itself, which starts in the Pending
                    // state with engageStatus "N".
                    JSONObject postParameter = new JSONObject();
                    postParameter.put("details", detailsObj.toString());
                    postParameter.put("targetUrl", "https://server.example/appserver/formdata/v2");
                    postParameter.put("postParametrName", "SimpleUpload");
                    postParameter.put("imageURIAttribute", "null");
                    postParameter.put("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    postParameter.put("isEditalbeNode", true);
                    postParameter.put("currDate", new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "");
                    postParameter.put("upChoice", "Send");
                    postParameter.put("nodeID", "null");
                    postParameter.put("userName", userName);
                    postParameter.put("categoryName", "AppDetails");
                    postParameter.put("logCategory", "serializeData");
                    postParameter.put("methodName", "serializeData");
                    postParameter.put("postReqID",uniqueID+"");
                    postParameter.put("postStatus", "Pending");
                    postParameter.put("postReason","N/A");
                    postParameter.put("postBlobUpload","N/A");
                    postParameter.put("postBlobUploadURL","N/A");
                    postParameter.put("pKey","N/A");
                    postParameter.put("fKey","N/A");
                    postParameter.put("engageStatus", "N");
                    postParameter.put("engagedAt", uniqueID);

                    JobQueue.enqueue(postParameter);
                }

            } catch (JSONException e) {
                logger.error("Exception : " , e);
            }

        }
    }

}
