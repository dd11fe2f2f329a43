/*
 * Serves as the Cordova plugin entry point for the initialize, removeTable and detach actions,
 * which run only when AppUpdater.firebaseUpdateEnabled is "true". The first call records the app
 * package name, which ApplicateJSBridge uses to find the activity class. It also records the
 * package minus its last segment, which is used to find the app's Database class. Each call reads
 * the Firestore collection name from the local FirebaseRemoteData table and then delegates to the
 * FireStoreDB singleton.
 */
package org.apache.cordova.FirestoreRefresh;

import com.brisaria.BauliMT.app.AppUpdater;
import com.google.firebase.firestore.DocumentReference;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirestoreRefresh extends CordovaPlugin {

    /**
     * These are static, so they are set once per process and read by ApplicateJSBridge too.
     */
    protected static String PACKAGE_NAME;
    protected static String PACKAGE_NAME_TILL_CLIENT;

    PluginResult pluginResult;
    Logger log = LoggerFactory.getLogger(FirestoreRefresh.class);

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // When the feature is disabled, every action replies NO_RESULT and returns true, so the
        // JavaScript side never sees an invalid-action error.
        if (AppUpdater.firebaseUpdateEnabled.equalsIgnoreCase("true")) {
            if (PACKAGE_NAME == null) {
                PACKAGE_NAME = this.cordova.getActivity().getPackageName();
                // For example, com.example.app gives com.example.
                PACKAGE_NAME_TILL_CLIENT = PACKAGE_NAME.substring(0, PACKAGE_NAME.lastIndexOf("."));
            }
            Object collectionName = getCollectionName();
            log.info("### FirestoreRefresh operation-- "+action+" at " + FirestoreRefresh.class.getName() + " from Firestore ###");
            if (action.equals("initialize")) {
                if (collectionName != null) {
                    // args[0] is the document name under the collection, with "ErrorValue" used
                    // when it is absent. Without a configured collection name, the reply is
                    // NO_RESULT.
                    FireStoreDB.init().eventListener(collectionName.toString(), args.optString(0, "ErrorValue"));
                    pluginResult = new PluginResult(PluginResult.Status.OK);
                    callbackContext.sendPluginResult(pluginResult);
                    return true;
                }
                pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            } else if (action.equals("removeTable")) {
                if (collectionName != null) {
                    FirestoreAutoRefreshBean firebaseAutoRefreshBean = new FirestoreAutoRefreshBean();
                    // args[1] holds comma-separated names; getString throws JSONException out of
                    // execute if it is missing. "orders,items" gives two entries and "" gives one
                    // empty entry. "," gives an empty array because trailing empty strings are
                    // dropped, which is the only way to reach the else branch.
                    String[] collarr = args.getString(1).split(",");
                    firebaseAutoRefreshBean.set_id(FireStoreDB.init().getIMEI());
                    if (collarr.length > 0) {
                        firebaseAutoRefreshBean.setCollections(Arrays.asList(collarr));
                    } else {
                        String[] coll = new String[0];
                        firebaseAutoRefreshBean.setCollections(Arrays.asList(coll));
                    }
                    firebaseAutoRefreshBean.setMobiletime(System.currentTimeMillis());
                    Map<String, Object> data = ObjectMapperInstanceProvider.OBJECT_MAPPER.convertValue(firebaseAutoRefreshBean, Map.class);
                    // servertime is removed so the update leaves the stored value alone; otherwise
                    // the bean's default 0 would overwrite it.
                    if (data.containsKey("servertime")) {
                        data.remove("servertime");
                    }
                    DocumentReference myDoc = FireStoreDB.init().getDocumentReference(collectionName.toString(), args.optString(0, "ErrorValue"), "devices", data.get("_id").toString());
                    FireStoreDB.init().updateDocument(myDoc, data);
                }
                // OK is sent even when no collection name exists and nothing was written; the
                // write outcome reaches the page later through consolePrint.
                pluginResult = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            } else if (action.equals("detach")) {
                FireStoreDB.init().detachListener();
                pluginResult = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            } else {
                pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
                callbackContext.sendPluginResult(pluginResult);
                return false;
            }
        }else{
            pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }
    }

    /**
     * Calls the app's static Database.executeRawQuery and parses its text as a JSON array. The
     * first row's value is returned, so [{"value":"shop"}] gives shop, and a row without a value
     * gives "ErrorValue". The result is null when there are no rows, the result is null, or any
     * step throws. Rows holding NODB are excluded by the query itself.
     */
    public Object getCollectionName() {
        Class<?> databaseClass;
        Object fireCollectionName = null;
        try {
            databaseClass = Class.forName(PACKAGE_NAME_TILL_CLIENT + ".db.Database");
            Method methodInstance = databaseClass.getDeclaredMethod("executeRawQuery", String.class);
            methodInstance.setAccessible(true);
            Object queryResult = methodInstance.invoke(null, "SELECT value FROM FirebaseRemoteData WHERE key='FIRESTORE_DB_NAME' and value != 'NODB'");
            if(queryResult != null) {
                JSONArray fireCollectionNameList = new JSONArray(queryResult.toString());
                if (fireCollectionNameList.length() > 0) {
                    fireCollectionName = fireCollectionNameList.getJSONObject(0).optString("value", "ErrorValue");
                }
            }
        } catch (Exception e) {
            log.error("Exception : ", e);
        }
        return fireCollectionName;
    }

}
