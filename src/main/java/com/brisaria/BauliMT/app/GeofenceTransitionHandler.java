/*
 * Tracks a user's stay at an outlet. recordEntry stores one row per user and outlet code, with the
 * entry time in milliseconds. recordExit reads that row, measures the stay in seconds, queues an
 * upload job on JobQueue and then deletes the row. Both methods take the same "@@"-separated
 * string of user name, outlet code and outlet name, and both return a status string. The static
 * block creates the table and loads the minimum stay into AppSettings when the class is first
 * initialised, before either method can run.
 */
package com.brisaria.BauliMT.app;

import com.brisaria.BauliMT.db.Database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceTransitionHandler {

    static {
        // The table is created only if it is absent, so rows recorded earlier survive a restart.
        // Id holds the whole input string, while the lookups below match on userName and
        // outletCode.
        Database.createNewTables("CREATE TABLE IF NOT EXISTS geofenceTable" + "(Id TEXT PRIMARY KEY, userName TEXT,outletCode TEXT,outletName Text,enteredTime TEXT)", true, "ID", "geofenceTable", "Id");
        // Only the first row of constantTable is examined. If that row has a different identifier,
        // or its value does not parse as an integer, the exception is swallowed and
        // AppSettings.minTimeInOutlet keeps whatever value it already had.
        JSONArray constantValue = Database.readRecords("constantTable", "");
        if (constantValue != null && constantValue.length()>0) {
            try{
                JSONObject constantValueObject=constantValue.getJSONObject(0);
                if (constantValueObject.has("Identifier") && constantValueObject.getString("Identifier").equals("MIN_TIME_IN_OUTLET")) {
                    // The value is treated as seconds: recordExit compares it with a stay
                    // converted to seconds and converts it to minutes for its messages.
                    AppSettings.minTimeInOutlet = Integer.parseInt(constantValueObject.getString("value"));
                }
            } catch (Exception e) {
            }
        }
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien. Every text value concatenated into the queries
        // below passes through here; the timestamps do not, since they are generated as digits.
        return value.replace("'", "''");
    }

    /**
     * Returns the input string when a fresh entry is written, and "EMPTY" when the input is null
     * or the user is already inside this outlet, so callers can tell a new arrival from a repeat
     * trigger. synchronized locks this instance, so calls through one handler cannot interleave
     * the read with the insert.
     */
    synchronized public String recordEntry(String outletCodeInfo) {
        if (outletCodeInfo != null) {
            // The lookup runs before the try. An input with fewer than two "@@" parts throws
            // ArrayIndexOutOfBoundsException to the caller instead of returning "EMPTY".
            JSONArray entryExists = Database.readRecords("geofenceTable", "WHERE userName = '" + escapeSql(outletCodeInfo.split("@@")[0]) + "' and outletCode = '" + escapeSql(outletCodeInfo.split("@@")[1]) + "'");
            try {
                if (entryExists == null || entryExists.length() == 0) {
                    // The insert also needs the third part. A two-part input fails inside the try,
                    // the stack trace is printed, and the method returns "EMPTY".
                    Database.execSQL("INSERT OR REPLACE INTO geofenceTable (Id, userName, outletCode, outletName, enteredTime) VALUES ('" + escapeSql(outletCodeInfo) + "', '" + escapeSql(outletCodeInfo.split("@@")[0]) + "','" + escapeSql(outletCodeInfo.split("@@")[1]) + "','" + escapeSql(outletCodeInfo.split("@@")[2]) + "','" + String.valueOf(System.currentTimeMillis()) + "')");
                    return outletCodeInfo;
                } else {
                    if (entryExists.length() > 0) {
                        // Only the first matching row is used, and its time was stored as a string
                        // of milliseconds.
                        String enteredTime=entryExists.getJSONObject(0).getString("enteredTime");
                        // AppSettings.maxTime is compared with a millisecond difference. An entry
                        // stored at 1,000 and checked at 61,000 gives 60,000, so it is re-stamped
                        // only if maxTime is at most 60,000; a younger entry falls through to
                        // "EMPTY".
                        if (System.currentTimeMillis() - Long.valueOf(enteredTime) >= AppSettings.maxTime) {
                            Database.execSQL("INSERT OR REPLACE INTO geofenceTable (Id, userName, outletCode, outletName, enteredTime) VALUES ('" + escapeSql(outletCodeInfo) + "', '" + escapeSql(outletCodeInfo.split("@@")[0]) + "','" + escapeSql(outletCodeInfo.split("@@")[1]) + "','" + escapeSql(outletCodeInfo.split("@@")[2]) + "','" + String.valueOf(System.currentTimeMillis()) + "')");
                            return outletCodeInfo;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "EMPTY";
    }

    /**
     * Returns the input followed by "@~@" and a message. The message is "sent" when the stay
     * reached the minimum and "not able to send" when it fell short. It is "not entered" when the
     * input is null, no row exists, or a caught exception occurs. Both outcome branches delete the
     * row, so a second exit for the same visit reports "not entered".
     */
    synchronized public String recordExit(String outletCodeInfo) {
        if (outletCodeInfo != null) {
            // Splitting happens outside the try, so an input with fewer than three "@@" parts
            // throws to the caller.
            String userName = outletCodeInfo.split("@@")[0];
            String outletCode = outletCodeInfo.split("@@")[1];
            String outletName = outletCodeInfo.split("@@")[2];
            JSONArray entryExists = Database.readRecords("geofenceTable", "WHERE userName = '" + escapeSql(userName) + "' and outletCode = '" + escapeSql(outletCode) + "'");
            if (entryExists != null && entryExists.length() > 0) {
                try {
                    JSONObject entryRecord = entryExists.getJSONObject(0);
                    String enteredTime = entryRecord.getString("enteredTime");
                    long enteredMillis = Long.valueOf(enteredTime);
                    long currentTime = System.currentTimeMillis();
                    // This value is in seconds: 90000 ms gives 90, compared
                    // directly with minTimeInOutlet.
                    long secondsInOutlet = TimeUnit.MILLISECONDS.toSeconds(currentTime - enteredMillis);
                    // Example: with minTimeInOutlet at 300, a stay of 300 seconds takes this
                    // branch and a stay of 299 seconds takes the discarded branch.
                    if (AppSettings.minTimeInOutlet <= secondsInOutlet) {
                        JSONObject formDataToBeSend = new JSONObject();
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MM-yyyy");
                        formDataToBeSend.put("user", userName);
                        formDataToBeSend.put("outletCode", outletCode);
                        formDataToBeSend.put("outletName", outletName);
                        formDataToBeSend.put("timeSpentInOutlet", secondsInOutlet);
                        formDataToBeSend.put("enteredTime", enteredTime);
                        formDataToBeSend.put("exitTime", String.valueOf(currentTime));
                        formDataToBeSend.put("feature", "GeofenceOutlet");
                        formDataToBeSend.put("component", "GeofenceOutletComp");

                        JSONObject headerObject = new JSONObject();

                        JSONObject paramObject = new JSONObject();
                        // Nesting: the payload is stored as a JSON string inside paramObject,
                        // which sits in rootObject, which is itself stored as a string under
                        // "details". A receiver must therefore parse three nested levels.
                        paramObject.put("data", String.valueOf(formDataToBeSend));
                        paramObject.put("referenceNo", userName + ":" + System.currentTimeMillis());
                        paramObject.put("header", String.valueOf(headerObject));
                        paramObject.put("user", userName);
                        JSONArray paramArray = new JSONArray();
                        paramArray.put(paramObject);

                        JSONObject rootObject = new JSONObject();
                        rootObject.put("action", "GeoFence Outlet");
                        rootObject.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        rootObject.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                        rootObject.put("docChoice", "Send");
                        rootObject.put("lob", "Acme");
                        rootObject.put("objectClass", "GeoFence Outlet");
                        rootObject.put("organization", "Acme");
                        rootObject.put("upType", "GeoFence Outlet");
                        rootObject.put("objects", paramArray);

                        // The queued job carries the target URL, the "SimpleUpload" style (a name
                        // ImmediatePostSender accepts), a Pending status and upChoice Send.
                        JSONObject finalJobJSONObject = new JSONObject();
                        finalJobJSONObject.put("details", String.valueOf(rootObject));
                        finalJobJSONObject.put("targetUrl", "https://forms.example/formserver/formdata/v2?lob=Acme");
                        finalJobJSONObject.put("postParametrName", "SimpleUpload");
                        finalJobJSONObject.put("imageURIAttribute", "null");
                        finalJobJSONObject.put("date", "" + sdfDateTime.format(new Date()));
                        finalJobJSONObject.put("isEditalbeNode", true);
                        finalJobJSONObject.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        finalJobJSONObject.put("upChoice", "Send");
                        finalJobJSONObject.put("nodeID", "null");
                        finalJobJSONObject.put("userName", userName);
                        finalJobJSONObject.put("categoryName", "geofenceOutlet");
                        finalJobJSONObject.put("logCategory", "serializeData");
                        finalJobJSONObject.put("methodName", "serializeData");
                        finalJobJSONObject.put("postReqID", "" + System.currentTimeMillis());
                        finalJobJSONObject.put("postStatus", "Pending");
                        finalJobJSONObject.put("postReason", "N/A");
                        finalJobJSONObject.put("postBlobUpload", "false");
                        finalJobJSONObject.put("postBlobUploadURL", "N/A");
                        finalJobJSONObject.put("pKey", "N/A");
                        finalJobJSONObject.put("fKey", "N/A");
                        finalJobJSONObject.put("engageStatus", "Y");
                        finalJobJSONObject.put("engagedAt", "" + System.currentTimeMillis());
                        // enqueue blocks while JobQueue already holds 250 jobs. Because this
                        // method is synchronized, other entry and exit calls on this handler wait
                        // along with it.
                        JobQueue.enqueue(finalJobJSONObject);
                        // The row is removed only after the job is queued. If building the job
                        // throws, the entry stays in place for a later exit.
                        Database.delete("geofenceTable", "WHERE userName = '" + escapeSql(outletCodeInfo.split("@@")[0]) + "' and outletCode = '" + escapeSql(outletCodeInfo.split("@@")[1]) + "'");
                        return outletCodeInfo + "@~@ Data sent successfully";
                    } else {
                        // This branch builds the same payload as the one above. The job instead
                        // carries a Discarded status, upChoice Save, and a reason in place of
                        // Pending and Send.
                        JSONObject formDataToBeSend = new JSONObject();
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MM-yyyy");
                        formDataToBeSend.put("user", userName);
                        formDataToBeSend.put("outletCode", outletCode);
                        formDataToBeSend.put("outletName", outletName);
                        formDataToBeSend.put("timeSpentInOutlet", secondsInOutlet);
                        formDataToBeSend.put("enteredTime", enteredTime);
                        formDataToBeSend.put("exitTime", String.valueOf(currentTime));
                        formDataToBeSend.put("feature", "GeofenceOutlet");
                        formDataToBeSend.put("component", "GeofenceOutletComp");

                        JSONObject headerObject = new JSONObject();

                        JSONObject paramObject = new JSONObject();
                        paramObject.put("data", String.valueOf(formDataToBeSend));
                        paramObject.put("referenceNo", userName + ":" + System.currentTimeMillis());
                        paramObject.put("header", String.valueOf(headerObject));
                        paramObject.put("user", userName);
                        JSONArray paramArray = new JSONArray();
                        paramArray.put(paramObject);

                        JSONObject rootObject = new JSONObject();
                        rootObject.put("action", "GeoFence Outlet");
                        rootObject.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        rootObject.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                        rootObject.put("docChoice", "Send");
                        rootObject.put("lob", "Acme");
                        rootObject.put("objectClass", "GeoFence Outlet");
                        rootObject.put("organization", "Acme");
                        rootObject.put("upType", "GeoFence Outlet");
                        rootObject.put("objects", paramArray);

                        JSONObject finalJobJSONObject = new JSONObject();
                        finalJobJSONObject.put("details", String.valueOf(rootObject));
                        finalJobJSONObject.put("targetUrl", "https://forms.example/formserver/formdata/v2?lob=Acme");
                        finalJobJSONObject.put("postParametrName", "SimpleUpload");
                        finalJobJSONObject.put("imageURIAttribute", null);
                        finalJobJSONObject.put("date", "" + sdfDateTime.format(new Date()));
                        finalJobJSONObject.put("isEditalbeNode", true);
                        finalJobJSONObject.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        finalJobJSONObject.put("upChoice", "Save");
                        finalJobJSONObject.put("nodeID", "");
                        finalJobJSONObject.put("userName", userName);
                        finalJobJSONObject.put("categoryName", "geofenceOutlet");
                        finalJobJSONObject.put("logCategory", "serializeDataDisc");
                        finalJobJSONObject.put("methodName", "serializeData");
                        finalJobJSONObject.put("postReqID", "" + System.currentTimeMillis());
                        finalJobJSONObject.put("postStatus", "Discarded");
                        // toMinutes truncates, so a minimum of 150 seconds appears as "less than 2
                        // minutes".
                        finalJobJSONObject.put("postReason", "Exit time is less than " + TimeUnit.SECONDS.toMinutes(AppSettings.minTimeInOutlet) + " minutes");
                        finalJobJSONObject.put("postBlobUpload", "false");
                        finalJobJSONObject.put("postBlobUploadURL", "N/A");
                        finalJobJSONObject.put("pKey", "N/A");
                        finalJobJSONObject.put("fKey", "N/A");
                        finalJobJSONObject.put("engageStatus", "Y");
                        finalJobJSONObject.put("engagedAt", "" + System.currentTimeMillis());
                        JobQueue.enqueue(finalJobJSONObject);

                        // Deleting here too means a short visit leaves no row behind. Otherwise
                        // recordEntry would return "EMPTY" for the next arrival until maxTime
                        // passes.
                        Database.delete("geofenceTable", "WHERE userName = '" + escapeSql(outletCodeInfo.split("@@")[0]) + "' and outletCode = '" + escapeSql(outletCodeInfo.split("@@")[1]) + "'");
                        return outletCodeInfo + "@~@ Not able to send data, as time spent in store is less than " + TimeUnit.SECONDS.toMinutes(AppSettings.minTimeInOutlet) + " minutes";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the input is null, no entry row exists, or an exception was caught above.
        // With a null input the result begins with "null".
        return outletCodeInfo + "@~@ You've not entered ";
    }
}
