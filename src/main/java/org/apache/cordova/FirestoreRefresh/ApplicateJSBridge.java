/*
 * Finds the running Cordova activity by reflection and pushes messages from native code into the
 * page's JavaScript. Both public methods load the class "<prefix>.ApplicateProject" and call its
 * static getInstance. The prefix is FirestoreRefresh.PACKAGE_NAME once the plugin has set it, and
 * AppSettings.projectKey before that. sendToJavascript then switches to the UI thread and
 * evaluates a call to the page's getCallbackContext with three escaped string arguments.
 */
package org.apache.cordova.FirestoreRefresh;

import com.brisaria.BauliMT.app.AppSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateJSBridge {

    private static Logger logger = LoggerFactory.getLogger(ApplicateJSBridge.class);

    public ApplicateJSBridge() {
    }

    /**
     * Returns null when the class or method cannot be found or the call fails. The failure is only
     * logged, so callers must handle a null activity.
     */
    public CordovaActivity getApplicateProjectInstance() {
        CordovaActivity cordovaActivity = null;
        try {
            Class<?> applicateProjectClass;
            if (FirestoreRefresh.PACKAGE_NAME != null) {
                applicateProjectClass = Class.forName(FirestoreRefresh.PACKAGE_NAME + ".ApplicateProject");
            } else {
                applicateProjectClass = Class.forName(AppSettings.projectKey + ".ApplicateProject");
            }
            Method methodInstance = applicateProjectClass.getDeclaredMethod("getInstance");
            methodInstance.setAccessible(true);
            // Passing null as the target works only because getInstance is static; setAccessible
            // allows it to be non-public.
            cordovaActivity = (CordovaActivity) methodInstance.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logger.error("Exception : ", e);
        }
        return cordovaActivity;
    }

    public void sendToJavascript(String action,String data,String functionname){
        try{
            Class<?> applicateProjectClass;
            if (FirestoreRefresh.PACKAGE_NAME != null) {
                applicateProjectClass = Class.forName(FirestoreRefresh.PACKAGE_NAME + ".ApplicateProject");
            } else {
                applicateProjectClass = Class.forName(AppSettings.projectKey + ".ApplicateProject");
            }
            Method methodInstance = applicateProjectClass.getDeclaredMethod("getInstance");
            methodInstance.setAccessible(true);
            final CordovaActivity cordovaActivity = (CordovaActivity) methodInstance.invoke(null);
            // loadUrl drives the WebView, so it is posted to the UI thread, and this method
            // returns before the script runs.
            cordovaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logger.info("### Hit Recieved at "+getClass().getName()+" class for "+action+" and data "+data+" ###");
                    // For example, action FIREBASE_REFRESH, data it's and function consolePrint
                    // produce
                    // javascript:getCallbackContext('FIREBASE_REFRESH','it\'s','consolePrint').
                    cordovaActivity.loadUrl("javascript:getCallbackContext('"+escapeJs(action)+"','"+escapeJs(data)+"','"+escapeJs(functionname)+"')");
                }
            });
        }catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logger.error("Exception : ", e);
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added later for quotes and line
        // breaks are not doubled again. A null value stays null and is concatenated as the text
        // null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
