/*
 * A Cordova plugin that, on the "startRefresh" action, uploads the current user's queued jobs on a
 * background thread and reports the outcome to the front end. The classes it drives
 * (DataInventoryXML and its nested model, ServerUtilities, DownloadService, and the db Database)
 * are loaded by reflection from names built on the app's package name, so execute must set
 * PACKAGE_NAME before any other method runs. The INTER_SERVER_ENABLE setting picks the mode:
 * either every matching record is handled, or only the first record matching the key from the
 * front end. The callback first gets a kept NO_RESULT, and later gets "TASK_DONE" or an error from
 * the worker.
 */
package org.apache.cordova.LogUpdater;

import com.brisaria.BauliMT.app.ConfigStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUpdater extends CordovaPlugin {

	Logger log = LoggerFactory.getLogger(LogUpdater.class);

	/**
	 *
	 * Cordova callbackcontext. Used to return data to the front end .
	 */
	public CallbackContext callbackContext;

	/**
	 *
	 * Variable to hold the log key received from the front end.
	 */
	public String logKey;

	/**
	 *
	 * Variable to hold the package name.
	 */
	private static String PACKAGE_NAME;

	/**
	 *
	 * Variable to hold the package name without its last segment.
	 */
	private static String PACKAGE_NAME_TILL_CLIENT;

	/**
	 *
	 * Loaded DataInventoryXML class.
	 */
	private static Class<?> inventoryClass;

	/**
	 *
	 * This refresh forces the current data to get refresh. It set the cordova plugin to be in a listener
	 * state in order to send data to the front end layer.
	 *
	 * @param logKey Receives the data key to be parse
	 * @param cordovaContext Receives the caller context.
	 */
	private void startRefresh(final String logKey, final CallbackContext cordovaContext) {
		// Does all the reflective reading and uploading off the calling thread, then finishes the
		// kept callback itself.
		Runnable runSubmit = new Runnable() {

			@Override
			public void run() {
				// Stays null unless an exception reaches the outer catch, and that alone decides
				// between success and error.
				String errorMsg = null;
				try {
					inventoryClass = Class.forName(
							PACKAGE_NAME + ".DataInventoryXML");
					// Only the exact string "true" selects the bulk mode. A null or any other
					// value falls through to the single-key branch.
					if(ConfigStore.getValue("INTER_SERVER_ENABLE")!=null && ConfigStore.getValue("INTER_SERVER_ENABLE")
							.equals("true")){
						// The bulk mode reads every matching record for the user and does not use
						// logKey.
						List<Object> inventoryModelObject = getInventoryModel(inventoryClass);
						Class<?> inventoryModelClass = Class.forName(
								PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel");
						ArrayList<String> reflist = new ArrayList<String>();
						try {
							// Each model with status Pending is uploaded, and any other status
							// adds its reference ID to reflist. For example, statuses Pending,
							// Done, Pending give two uploads and one ID in reflist.
							for(int i=0;i< inventoryModelObject.size();i++){
								Object dataInventoryModelObject = inventoryModelObject.get(i);
								Method methodForGetParams = inventoryModelClass
										.getDeclaredMethod("getDataParam");
								Method methodForGetStatus = inventoryModelClass
										.getDeclaredMethod("getStatus");
								String uploadStatus = methodForGetStatus
										.invoke(dataInventoryModelObject).toString();
								if(uploadStatus.equalsIgnoreCase("Pending")){
									Class<?> serverUtilsClass = Class.forName(
											PACKAGE_NAME + ".ServerUtilities");
									// A fresh ServerUtilities instance is created for each pending
									// record.
									Object serverUtilsObject = serverUtilsClass.newInstance();
									Method methodForProcessInventoryModel =null;
									// DataParam chooses the upload method. MultiUpload maps to
									// processDataInventoryModel and SimpleUpload maps to
									// processSimpleInventoryModel. Any other value leaves the
									// method null, and the record is skipped.
									if(methodForGetParams.invoke(dataInventoryModelObject).toString()
											.equalsIgnoreCase("MultiUpload")){
										methodForProcessInventoryModel = serverUtilsClass
												.getDeclaredMethod("processDataInventoryModel",
														Class.forName(PACKAGE_NAME + ".DataInventoryXML"
																+ "$DataInventoryModel"));
									}else if(methodForGetParams.invoke(dataInventoryModelObject).toString()
											.equalsIgnoreCase("SimpleUpload")){
										methodForProcessInventoryModel = serverUtilsClass
												.getDeclaredMethod("processSimpleInventoryModel",
														Class.forName(PACKAGE_NAME + ".DataInventoryXML"
																+ "$DataInventoryModel"));
									}
									if(methodForProcessInventoryModel!=null){
										methodForProcessInventoryModel.invoke(serverUtilsObject
												, dataInventoryModelObject);
									}

								}else{
									Method methodForGetReferenceID = inventoryModelClass
											.getDeclaredMethod("getReferenceId");
									String referenceId = methodForGetReferenceID
											.invoke(dataInventoryModelObject).toString();
									reflist.add(referenceId);
								}
							}
							// Runs after the loop, even when reflist is empty. It receives the
							// collected IDs together with the full model list, which includes the
							// records just uploaded.
							Method methodForSendNetwork = Class.forName(
									PACKAGE_NAME + ".DownloadService")
									.getDeclaredMethod("processPendingResponses"
											, Class.forName("java.util.List")
											, Class.forName("java.util.List"));
							// processPendingResponses is static, so no receiver is needed
							Object serviceObject = null;
							methodForSendNetwork.invoke(serviceObject, reflist, inventoryModelObject);
						} catch (Exception e) {
							// The exception is rethrown after logging so the outer catch turns it
							// into the callback's error message.
							log.error("Exception :", e);
							throw e;
						}
					}else{
						// The single-key branch reads only records whose reqId matches the key
						// sent by the front end.
						List<Object> inventoryModelObject = getInventoryModel(inventoryClass, logKey);
						Class<?> inventoryModelClass = Class.forName(
								PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel");
						try {
							// An empty result counts as success with nothing uploaded. Only the
							// first model is processed, even when several match.
							if (null != inventoryModelObject && inventoryModelObject.size() > 0) {
								Object dataInventoryModelObject = inventoryModelObject.get(0);
								Method methodForGetParams = inventoryModelClass
										.getDeclaredMethod("getDataParam");
								Class<?> serverUtilsClass = Class.forName(
										PACKAGE_NAME + ".ServerUtilities");
								Object serverUtilsObject = serverUtilsClass.newInstance();
								Method methodForProcessInventoryModel =null;
								if(methodForGetParams.invoke(dataInventoryModelObject).toString()
										.equalsIgnoreCase("MultiUpload")){
									methodForProcessInventoryModel = serverUtilsClass
											.getDeclaredMethod("processDataInventoryModel"
													,Class.forName(PACKAGE_NAME + ".DataInventoryXML"
															+ "$DataInventoryModel"));
								}else if(methodForGetParams.invoke(dataInventoryModelObject).toString()
										.equalsIgnoreCase("SimpleUpload")){
									methodForProcessInventoryModel = serverUtilsClass
											.getDeclaredMethod("processSimpleInventoryModel",
													Class.forName(PACKAGE_NAME + ".DataInventoryXML"
															+ "$DataInventoryModel"));
								}
								if(methodForProcessInventoryModel!=null){
									methodForProcessInventoryModel.invoke(serverUtilsObject
											, dataInventoryModelObject);
								}
							}
						} catch (Exception e) {
							log.error("Exception :", e);
							throw e;
						}
					}
				} catch (Exception e) {
					log.error("Exception :", e);
					// The cause is preferred because Method.invoke wraps exceptions from the
					// called method in InvocationTargetException, and getInventoryModel wraps its
					// failures in RuntimeException. Either way, the inner exception carries the
					// real message.
					errorMsg = String.valueOf(e.getCause() != null ? e.getCause() : e);
				}

				// Exactly one of success or error is sent, which ends the callback that was kept
				// open.
				if (errorMsg == null) {
					cordovaContext.success("TASK_DONE");
				} else {
					cordovaContext.error(errorMsg);
				}

			}
		};
		// The work is queued, so execute returns to Cordova before any upload happens.
		Needle.onBackgroundThread().execute(runSubmit);

		// NO_RESULT with keepCallback set holds the JavaScript callback open, so the later success
		// or error from the worker still reaches it.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(true);
		cordovaContext.sendPluginResult(pluginResult);

	}

	/**
	 *
	 * Handles the startRefresh action sent from the front end.
	 *
	 * @param action The action from the fron end .
	 * @param args Receives the array of data from the caller
	 * @param callbackContext Receives the caller context.
	 */
	@Override
	public boolean execute(String action, final JSONArray args
			,final CallbackContext callbackContext) throws JSONException {

		// The lock covers only setup and queuing. The background work runs after it is released.
		synchronized (this) {

			if (action.equals("startRefresh")) {
				log.info(args.toString());
				// JSONArray.getString throws JSONException when the array has no element 0, and
				// that exception goes back to Cordova.
				logKey = args.getString(0);
				this.callbackContext = callbackContext;
				// The package names are computed once and stay in static fields for the process.
				// The second one drops the last segment, so "a.b.c" becomes "a.b".
				if (PACKAGE_NAME == null) {
					PACKAGE_NAME = cordova.getActivity().getPackageName();
					PACKAGE_NAME_TILL_CLIENT = PACKAGE_NAME.substring(0,
							PACKAGE_NAME.lastIndexOf("."));
				}
				startRefresh(logKey, callbackContext);
				return true;
			} else {
				// Returning false tells Cordova the action is not handled by this plugin.
				return false;
			}
		}
	}

	/**
	 * Reads AppsJobs rows for the current user whose reqId equals refID. Each row becomes a model
	 * through DataInventoryXML.getDIM, and getInventoryList adds accepted models to the result. It
	 * needs PACKAGE_NAME and PACKAGE_NAME_TILL_CLIENT already set by execute.
	 */
	public List getInventoryModel(Class<?> inventoryXmlClass, String refID) {
		List inventoryModelList = null;
		try {
			Method methodForReadRecords = Class.forName(PACKAGE_NAME_TILL_CLIENT
					+ ".db.Database").getMethod("readRecords", String.class, String.class);
			// Quotes are escaped because the where clause is built by concatenation
			String quotedRefID = escapeLiteral(refID);
			// In SQL, AND binds tighter than OR, so this reqId test applies only to the second
			// group. Rows from the first group are filtered by reqId in the loop below.
			String whereClause = "where (status!='submitted' and uploadChoice = 'Send' and userName = '"
					+ escapeLiteral(Class.forName(PACKAGE_NAME + ".CommonUtilities")
					.getField("USER_ID").get(null)) + "' and reason='N/A') or (status ='submitted'"
					+ " and uploadChoice = 'Send' and userName = '" + escapeLiteral(Class.forName(
					PACKAGE_NAME + ".CommonUtilities").getField("USER_ID").get(null))
					+ "' and blopUpload='false') and reqId='"+quotedRefID+"'";
			// readRecords is called statically through a null receiver. A result that is not a
			// JSONArray fails the cast, and the failure is wrapped by the catch below.
			JSONArray inventoryArray = JSONArray.class.cast(methodForReadRecords
					.invoke(null, "AppsJobs", whereClause));
			Class<?> inventoryModelClass = Class.forName(PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel");
			Class<?> inventoryClass = Class.forName(PACKAGE_NAME + ".DataInventoryXML");
			inventoryModelList = new ArrayList<>();
			for (int i = 0; i < inventoryArray.length(); i++) {
				JSONObject inventoryModel1 = inventoryArray.getJSONObject(i);
				// A row without reqId becomes "", which fails the comparison against any non-empty
				// refID. The comparison ignores case.
				String reqId = inventoryModel1.optString("reqId", "");
				if(reqId.equalsIgnoreCase(refID)){
					Method methodforget =  inventoryClass.getMethod("getDIM", JSONObject.class);
					Object inventoryObject = inventoryClass.newInstance();
					Object inventoryModelObject = methodforget.invoke(inventoryObject, inventoryModel1);
					Method methodForGetFKey = inventoryModelClass.getMethod("getFKey");
					String fKey = methodForGetFKey.invoke(inventoryModelObject).toString();
					// A model whose FKey is "N/A" is always added. Any other FKey is added only
					// when checkPkeystatus returns true.
					if (fKey.equalsIgnoreCase("N/A")) {
						Method getInventoryList = inventoryClass.getMethod("getInventoryList", List.class
								, Class.forName(PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel"));
						getInventoryList.invoke(inventoryObject, inventoryModelList, inventoryModelObject);
					} else {
						Method methodForCheckPkeyStatus = inventoryModelClass.getMethod("checkPkeystatus");
						Boolean cond = Boolean.class.cast(methodForCheckPkeyStatus.invoke(inventoryModelObject));
						if(cond) {
							Method getInventoryList = inventoryClass.getMethod("getInventoryList", List.class
									, inventoryModelClass);
							getInventoryList.invoke(inventoryObject, inventoryModelList, inventoryModelObject);
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so a caller gets either a non-null list or an
			// exception, never null.
			log.error("Exception :", e);
			throw new RuntimeException(e);
		}
		return inventoryModelList;
	}

	/**
	 * Same as the overload above without the reqId filter. It returns every matching row of the
	 * current user, following the same FKey rules.
	 */
	public List getInventoryModel(Class<?> inventoryXmlClass) {
		List inventoryModelList = null;
		try {
			Class<?> databaseClass = Class.forName(PACKAGE_NAME_TILL_CLIENT + ".db.Database");
			Method methodForReadRecords = databaseClass
					.getMethod("readRecords", String.class, String.class);
			// USER_ID is read from a static field and escaped before being inserted into both
			// groups of the clause.
			String whereClause = "where (status!='submitted' and uploadChoice = 'Send' and userName = '"
					+ escapeLiteral(Class.forName(PACKAGE_NAME + ".CommonUtilities")
					.getField("USER_ID").get(null)) + "' and reason='N/A') or (status ='submitted'"
					+ " and uploadChoice = 'Send' and userName = '" + escapeLiteral(Class.forName(
					PACKAGE_NAME + ".CommonUtilities").getField("USER_ID").get(null))
					+ "' and blopUpload='false') ";
			JSONArray inventoryArray = JSONArray.class.cast(methodForReadRecords
					.invoke(null, "AppsJobs", whereClause));
			Class<?> inventoryModelClass = Class
					.forName(PACKAGE_NAME +
							".DataInventoryXML$DataInventoryModel");
			Class<?> inventoryClass = Class.forName(
					PACKAGE_NAME + ".DataInventoryXML");
			inventoryModelList = new ArrayList<>();
			for (int i = 0; i < inventoryArray.length(); i++) {
				JSONObject inventoryModel1 = inventoryArray.getJSONObject(i);
				Method methodforget =  inventoryClass.getMethod("getDIM", JSONObject.class);
				Object inventoryObject = inventoryClass.newInstance();
				Object inventoryModelObject = methodforget.invoke(inventoryObject, inventoryModel1);
				Method methodForGetFKey = inventoryModelClass.getMethod("getFKey");
				String fKey = methodForGetFKey.invoke(inventoryModelObject).toString();
				if (fKey.equalsIgnoreCase("N/A")) {
					Method getInventoryList = inventoryClass.getMethod("getInventoryList", List.class
							, Class.forName(PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel"));
					getInventoryList.invoke(inventoryObject, inventoryModelList, inventoryModelObject);
				} else {
					Method methodForCheckPkeyStatus = inventoryModelClass.getMethod("checkPkeystatus");
					Boolean cond = Boolean.class.cast(methodForCheckPkeyStatus.invoke(inventoryModelObject));
					if(cond) {
						Method getInventoryList = inventoryClass.getMethod("getInventoryList", List.class
								, inventoryModelClass);
						getInventoryList.invoke(inventoryObject, inventoryModelList, inventoryModelObject);
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception :", e);
			throw new RuntimeException(e);
		}
		return inventoryModelList;
	}

	/**
	 * Doubles each single quote so the value stays inside a SQL string literal, for example O'Neil
	 * becomes O''Neil. String.valueOf turns a null into "null".
	 */
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}


}
