/*
 * Turns location fixes into outlet visit records. The tracker is a single shared instance that
 * init sets up: init stores the context, the default radius and the preferences, creates the
 * NewGeofence table if it is missing, and passes the first fix to updateLocation. Each fix goes
 * into a five-slot buffer, and the fix with the lowest accuracy value is picked; if its accuracy
 * is within 500 m, every outlet in the configured table is checked by distance. Entering an outlet
 * writes a row whose exit is Pending. Leaving it marks that row Queued and hands it to an upload
 * queue or to the JavaScript bridge. Notifications add messages to a shared list, which is spoken
 * aloud at the end of an AUTO pass.
 */
package com.brisaria.BauliMT.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.brisaria.BauliMT.db.Database;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.apache.cordova.FirestoreRefresh.ApplicateJSBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTracker {
	
    // GeoFence Details
    private static Context context;
    /**
     * Kept in a field so that the next speak call can shut the previous engine down before it
     * builds a new one.
     */
    private TextToSpeech textToSpeech;
    /**
     * Set only in updateLocation, and only when the chosen fix has an accuracy above 0 and at most
     * 500; every distance check and the uploaded latitude/longitude read it.
     */
    public LatLng currentLocation;
    /**
     * A fresh list is made on each accepted fix. showNotification adds one spoken line per
     * notification, and checkOutletsInArray reads the list and clears it at the end of an AUTO
     * pass.
     */
    private List<String> pendingMessages;
    /**
     * Radius in meters, used when per-outlet distances are off or an outlet has no geoDist; init
     * overwrites it with its parsed argument.
     */
    private static double defaultGeoDistance = 500;
    
    private final ApplicateJSBridge jsBridge = new ApplicateJSBridge();
    private static SharedPreferences preferences;
    /**
     * Five rows of latitude, longitude and accuracy, kept as strings; storeLocation writes them
     * and findNearestLocation parses them back.
     */
    private static String[][] recentLocations = new String[5][3];
    /**
     * Gives the text stored in the date column. handleExit matches rows by exact equality with it,
     * so a visit entered one day is not matched by an exit check made the next day.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * incrementAndGet makes the first id 1, so fallback notification ids never collide with the
     * zero that means no numeric outlet code.
     */
    private static AtomicInteger notificationCounter = new AtomicInteger(0);
    /**
     * Next slot to overwrite; the modulo in storeLocation keeps it in 0..4.
     */
    private static int locationIndex = 0;
    private static   GeofenceTracker geofencetrackerinstance= null;

    private GeofenceTracker() {
    }
    private JSONArray runQueryToJsonArray(String query)
    {
    		  // The query result's string form is read as a JSON array of row objects.
    		  Object queryResult=Database.executeRawQuery(query);
    		  JsonParser parser = new JsonParser();
    		  parser.parse(queryResult.toString()).getAsJsonArray();
    		  JSONArray arrayObject;
    		  try {
    			   // On malformed text a JSONException is caught and an empty array is returned,
    			   // so callers simply loop zero times.
    			   arrayObject = new JSONArray(queryResult.toString());
    		  }
    		  catch (JSONException e) {
    			  arrayObject=new JSONArray();
    			  e.printStackTrace();
    		  }
    		  return arrayObject;
    }
    
    protected static String queryGeofenceByOutlet(String outletCode)
    {
  	  // Quotes in the code are doubled first, so a code such as O'Brien becomes O''Brien and stays
  	  // inside the literal.
  	  String query="SELECT * FROM NewGeofence WHERE outletCode='"+escapeSql(outletCode)+"'";
  	  return Database.executeRawQuery(query).toString();
    }
    
    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value)
    {
    	return value == null ? null : value.replace("'", "''");
    }
   
  

	private int processOutlets(String query)
    {
    	try
    	{
	    	// Rows come back with latitude, longitude, outletCode, outletName and, when per-outlet
	    	// radii are on, geoDist.
	    	JSONArray arrayOutlets=runQueryToJsonArray(query);
	    	String requestedMode=getMode();
	    	// AUTO decides entry or exit per outlet from the distance. Any other mode runs the
	    	// loop below, which calls only one of the two handlers.
	    	if(requestedMode.equals("AUTO"))
	    	{
	    		checkOutletsInArray(arrayOutlets);
			}
			else
			{
				for (int i=0;i<arrayOutlets.length();i++)
		        {
		            JSONObject outlet = arrayOutlets.getJSONObject(i);
		
		            double outletLatetude = Double.parseDouble(outlet.getString("latitude"));
		            double outletLongitude = Double.parseDouble(outlet.getString("longitude"));
		            Double distance = distanceMeters(currentLocation.latitude, currentLocation.longitude, outletLatetude, outletLongitude);
		            double radialDistance;
		   		 	// The radius comes from the shared default unless the GEODISTANCE preference
		   		 	// is set; then each outlet's geoDist is used, falling back to the default when
		   		 	// it is blank.
		   		 	if(isDefaultGeoDistance()){
						radialDistance=defaultGeoDistance;
		            }else{
		            	if(outlet.has("geoDist") && !outlet.optString("geoDist","").equals("")){
	              		radialDistance = Double.parseDouble(outlet.getString("geoDist"));
	              	}else{
	              		radialDistance =defaultGeoDistance;
	              	}
		            }
		            Date date = new Date();
		            String currentDate=dateFormat.format(date);
					// Exit fires only when the outlet is farther than its radius but within ten
					// times it. Example: radius 500, distance 3000 gives 500 < 3000 and 5000 >=
					// 3000, so exit; distance 6000 gives no exit. A radius of 0 passes for any
					// positive distance.
					if(requestedMode.equals("AUTO_OUT") && (radialDistance < distance) && ((radialDistance==0) || ((10*radialDistance) >= distance)))
		            {
		            	handleExit(radialDistance, distance, outlet, currentDate);
		            }else if(requestedMode.equals("AUTO_IN"))
		            {
		            	// No distance test here: handleEntry makes its own check and returns 103
		            	// when the outlet is out of range.
		            	handleEntry(radialDistance, distance, outlet, currentDate);
		            	
		            }
		        }
			}

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    	
		return 99;
    }
    /**
     * A new engine is built on each call, after the previous one is shut down, and speech starts
     * only after its asynchronous init. QUEUE_FLUSH drops anything the engine was still saying.
     */
    private void speak(final String text){
		if(isTextToSpeechEnabled()){
			 // Shutting down the old engine before replacing it keeps only one engine alive at a
			 // time.
			 if(textToSpeech != null) textToSpeech.shutdown();
			 textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
				  @Override
				  public void onInit(int status) {
				    // The language and the text are set inside the callback, because the engine
				    // can only be used after init reports success.
				    if(status != TextToSpeech.ERROR) {
				    	textToSpeech.setLanguage(Locale.US);
				    	textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				    }				
				  }
				});}
	}
    public static GeofenceTracker getInstance(){
		// Created lazily on first use; init calls this first so that its later updateLocation call
		// has an instance.
		if(geofencetrackerinstance == null) geofencetrackerinstance = new GeofenceTracker();
			return geofencetrackerinstance;
	}
    
     private void sendQueuedToJavascript(){
 		
 		// Rows stay Queued here; only their outlet codes are passed on, one bridge call per row.
 		String getNonSycedDataQuery = "SELECT * FROM NewGeofence WHERE status='Queued'";
 		Object queryResult=Database.executeRawQuery(getNonSycedDataQuery);
 		SharedPreferences prefs = context.getSharedPreferences(
 				"ApplicateGeofence", Context.MODE_PRIVATE);

 		SharedPreferences.Editor editor = prefs.edit();

 		String userName = prefs.getString("USERNAME", null);
 		String nonSyncedData = queryResult.toString();

 		JSONArray arrayObject;
 		try {
 			arrayObject = new JSONArray(nonSyncedData);

 			for(int i=0;i<arrayObject.length();i++){
 				
 				JSONObject objItem = arrayObject.getJSONObject(i);

 				// Each call carries a label, the outlet code and the name of the JavaScript
 				// function that receives it.
 				jsBridge.sendToJavascript("Geofence Data Sender", objItem.getString("outletCode"), "geofenceDataJSSender");

 			}
      	        
 		} catch (Exception e) {
 			
 			e.printStackTrace();
 			Date date = new Date(System.currentTimeMillis());
			// The custom data key joins user id, a fixed label, the local time and the exception
			// text with "~". handleException(null) then sends the report without a throwable.
			ACRA
					.getErrorReporter()
					.putCustomData(
							CommonUtilities.USER_ID + "~" + "Geofence Error" + "~"
									+ date.toLocaleString() + "~"
									+ e.toString(), "");
			ACRA.getErrorReporter().handleException(null);
 		}
 	}
	
    private void submitQueuedData()
    {
    	String getNonSycedDataQuery = "SELECT * FROM NewGeofence WHERE status='Queued'";
	
		Object queryResult=Database.executeRawQuery(getNonSycedDataQuery);
		SharedPreferences prefs = context.getSharedPreferences(
				"ApplicateGeofence", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		String userName = prefs.getString("USERNAME", null);
		String nonSyncedData = queryResult.toString();

		JSONArray arrayObject;
		// One try wraps the whole loop, so an exception on any row ends the pass. Rows already
		// enqueued have been marked Submitted; rows not yet reached stay Queued for the next call.
		try {
			arrayObject = new JSONArray(nonSyncedData);
			for(int i=0;i<arrayObject.length();i++)
			{
				//submitting record
				 JSONObject objItem = arrayObject.getJSONObject(i);
				   
				//Send Data In JSON Format
				   JSONObject data_json = new JSONObject();
				   SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
				   data_json.put("user",userName);
				   data_json.put("outletCode", objItem.getString("outletCode"));
				   data_json.put("outletName", objItem.getString("outletName"));
				   // Stored times are epoch milliseconds, so this gives whole seconds. Example:
				   // entered 1,000,000 and exit 1,600,000 give 600.
				   Long timeInOutlet=(Long.parseLong(objItem.getString("exitTime"))-Long.parseLong(objItem.getString("enteredTime")))/1000;
				   data_json.put("timeSpentInOutlet", timeInOutlet );
				   data_json.put("enteredTime", objItem.getString("enteredTime"));
				   data_json.put("exitTime", objItem.getString("exitTime"));
				   data_json.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
				   data_json.put("time", "" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
				   data_json.put("feature","GeofenceOutlet");
				   data_json.put("component","GeofenceOutletComp");	
				   // The fix that findNearestLocation picked for this pass.
				   data_json.put("latitude", ""+currentLocation.latitude);
				   data_json.put("longitude", ""+currentLocation.longitude);
				   // The user name plus the current millisecond makes a per-record reference
				   // number.
				   String referenceNoKey=userName+":"+System.currentTimeMillis();
				   JSONObject headerObject = new JSONObject();
				   JSONObject objecttoSave = new JSONObject();				   
				   // Nesting is done with strings: data is stored as JSON text inside
				   // objecttoSave, and details as JSON text inside requestBody, so the receiver
				   // must parse each layer.
				   objecttoSave.put("data", String.valueOf(data_json));
				   objecttoSave.put("referenceNo", referenceNoKey);
				   objecttoSave.put("header", String.valueOf(headerObject));
				   objecttoSave.put("user", userName);
				   JSONArray objectsArray = new JSONArray();
				   objectsArray.put(objecttoSave);

					// package into details.
				   JSONObject postdetails_json = new JSONObject();
					postdetails_json.put("action", "GeoFence Outlet");
					postdetails_json.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
					postdetails_json.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
					postdetails_json.put("docChoice", "Send");
					postdetails_json.put("lob", ConfigStore.getValue("CLIENT_LOB"));
					postdetails_json.put("objectClass", "GeoFence Outlet");
					postdetails_json.put("organization", ConfigStore.getValue("CLIENT_LOB"));
					postdetails_json.put("upType", "GeoFence Outlet");
					postdetails_json.put("objects", objectsArray);
					// end of details

					// package into request body with method name
					JSONObject requestBody = new JSONObject();
					requestBody.put("details", String.valueOf(postdetails_json));
					String url="https://forms.example/server/formdata/v2?lob="+ConfigStore.getValue("CLIENT_LOB");
					requestBody.put("targetUrl", url);
					requestBody.put("postParametrName", "SimpleUpload");
					requestBody.put("imageURIAttribute", "null");

					requestBody.put("date", "" + formatter.format(new Date()));
					requestBody.put("isEditalbeNode", true);
					requestBody.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
					requestBody.put("upChoice", "Send");
					requestBody.put("nodeID","null");
					requestBody.put("userName", userName);
					requestBody.put("categoryName", "geofenceOutlet");
					requestBody.put("logCategory", "serializeData");
					requestBody.put("methodName", "serializeData");
					requestBody.put("postReqID", ""+System.currentTimeMillis());
					requestBody.put("postStatus", "Pending");
					requestBody.put("postReason", "N/A");
					requestBody.put("postBlobUpload", "N/A");
					requestBody.put("postBlobUploadURL", "N/A");
					requestBody.put("pKey", "N/A");
					requestBody.put("fKey", "N/A");
					requestBody.put("engageStatus", "N");
					requestBody.put("engagedAt", ""+System.currentTimeMillis());

					// add to queue
					JobQueue.enqueue(requestBody);
					// Done after enqueueing, so a row is relabelled Submitted only once its
					// request has been queued; the stored fields are written back unchanged.
					saveSubmittedRecord(objItem.getString("outletCode"), objItem.getString("outletName"), objItem.getString("enteredTime"), objItem.getString("exitTime"), objItem.getString("latitude"), objItem.getString("longitude"), objItem.getString("date"));
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Date date = new Date(System.currentTimeMillis());
    		ACRA.getErrorReporter().putCustomData(CommonUtilities.USER_ID+"~"+"Geofence Error"+"~"+date.toLocaleString()+"~"+e.toString(), "");
    		ACRA.getErrorReporter().handleException(null);
		}
    }
    
    private boolean isTextToSpeechEnabled()
    {
    	// Speech is on unless the T2S preference has been set to false.
    	return preferences.getBoolean("T2S", true);
    }
    
   
    public static void init(Context ctx, String geofenceDistance, Location cLocation){
		 
    	// Must come first: context and preferences are static, and every other method reads them,
    	// so init has to run before any tracking call.
    	getInstance();
		context=ctx;
		// A non-numeric distance string throws NumberFormatException out of init, before the
		// preferences and the table are set up.
		defaultGeoDistance=Double.parseDouble(geofenceDistance);
		preferences = context.getSharedPreferences("ApplicateGeofence", Context.MODE_PRIVATE);
	   
		if(!Database.checkExistingTables("NewGeofence"))
	    {
	    	// outletCode is the primary key, so the table holds one row per outlet, and each
	    	// visit's entry, exit and status overwrite that row.
	    	String tableFormat="CREATE TABLE IF NOT EXISTS NewGeofence(outletCode TEXT PRIMARY KEY,outletName Text,enteredTime TEXT,exitTime TEXT,date TEXT,latitude TEXT,longitude TEXT,status TEXT)";
	    	Database.createNewTables(tableFormat,true, "ID" ,"NewGeofence","outletCode");
	    }
	
		geofencetrackerinstance.updateLocation(cLocation);
    }

    private boolean isDefaultGeoDistance(){
		// A missing GEODISTANCE preference counts as DEFAULT.
		if(preferences.getString("GEODISTANCE", "DEFAULT").equals("DEFAULT")){
    		return true;
    	}else{
    		return false;
    	}
	}
    
    private int nextNotificationId()
	  {
		  return notificationCounter.incrementAndGet();
	  }
    
    private String getMode()
    {
    	// With no MODE preference the tracker runs in AUTO.
    	return preferences.getString("MODE", "AUTO");
    }
    
    
    private int handleExit(double radialDistance, double distance, JSONObject outlet, String currentDate) throws JSONException
    {
    	// The row must be from today and still have exitTime Pending, which only handleEntry
    	// writes; with no such row the method returns 99.
    	String getEnteredTimeQuery = "SELECT * FROM NewGeofence WHERE outletCode='"+escapeSql(outlet.getString("outletCode"))+"' AND date='"+currentDate+"' AND exitTime='Pending'";
	 	Object queryResult=Database.executeRawQuery(getEnteredTimeQuery);
	 	JSONArray exitTimeArr = new JSONArray(queryResult.toString());
        
        if(exitTimeArr.length()>0)
        {
        	JSONObject jsonObject = new JSONObject();
	        JSONArray jsonArray = new JSONArray();
	        JSONObject enteredTimeObj=exitTimeArr.getJSONObject(0);
        	Long enteredTime=Long.parseLong(enteredTimeObj.getString("enteredTime"));
        	Long currentTime = System.currentTimeMillis();
        	Long timeInOutlet=(currentTime-enteredTime)/1000;
        	
        	// The stay in seconds is compared with MIN_TIME_IN_OUTLET. A shorter stay returns 104
        	// and leaves the row Pending, so a later fix can close it.
        	if(timeInOutlet>=Long.parseLong(ConfigStore.getValue("MIN_TIME_IN_OUTLET")))
        	{
        		jsonObject.put("outletCode", enteredTimeObj.getString("outletCode"));
        		jsonObject.put("outletName", enteredTimeObj.getString("outletName"));
		        // The entry time and coordinates come from the stored row, not from the current
		        // outlet data, so the record keeps where and when the visit began.
		        jsonObject.put("enteredTime", ""+enteredTimeObj.getString("enteredTime"));
		        jsonObject.put("exitTime", ""+System.currentTimeMillis());
		        jsonObject.put("status", "Queued");
		        jsonObject.put("date",currentDate);
		        jsonObject.put("latitude", enteredTimeObj.getString("latitude"));
			    jsonObject.put("longitude", enteredTimeObj.getString("longitude"));
			    jsonArray.put(jsonObject); 
			    
		    	// -1 from the insert means failure; the method then returns 101 without a
		    	// notification or any sending.
		    	long result = Database.insertOrUpdate("NewGeofence", jsonArray);

		    	if(result!=-1)
		    	{
		    		showNotification(outlet.getString("outletCode"),outlet.getString("outletName"), "Exited");
		    		// Status codes: 100 queued and sent on, 101 write failed, 104 stay too short,
		    		// 99 no open entry today.
		    		if(getSendingMode().equals("JAVA"))
		    		{
		    			submitQueuedData();
		    		}
		    		else
		    		{
			    		sendQueuedToJavascript();
		    		}
		    		return 100;
		    	}
		    	else
		    	{
		    		return 101;
		    	}
		    	
        	}
        	else
        	{
        		return 104;
        	}
        }
        else
        {
        	return 99;
        }
    }
     
     
     
     
     
     public void updateLocation(Location lastKnownLocation)
     {
    	 // The fix is buffered first, so the pick below can use it along with up to four earlier
    	 // fixes.
    	 storeLocation(lastKnownLocation);
    	 Double[] nearestLocation=findNearestLocation();
    	
    	if(nearestLocation != null && nearestLocation.length>0)
    	{
	     	 // Accepted only when the accuracy is above 0 and at most 500 m. A zero comes back
	     	 // when no buffered fix qualified, so that case also raises the low-accuracy notice.
	     	 if(nearestLocation[2]>0 && (nearestLocation[2] <= 500))
	     	 { 
	     		 currentLocation = new LatLng(nearestLocation[0], nearestLocation[1]);
			     pendingMessages = new ArrayList<String>();
			     // The outlet table name comes from configuration. With per-outlet radii on,
			     // outlets without geoDist are left out of the query entirely.
			     String getCustomersQuery = "SELECT latitude,longitude,outletCode,outletName FROM "+ConfigStore.getValue("GEOFENCE_DATA_TABLE")+" WHERE latitude IS NOT NULL AND latitude !=''";
			     if (!isDefaultGeoDistance()) {
				    	getCustomersQuery="SELECT latitude,longitude,outletCode,outletName,geoDist FROM "+ConfigStore.getValue("GEOFENCE_DATA_TABLE")+" WHERE latitude IS NOT NULL AND latitude !='' AND geoDist IS NOT NULL AND geoDist != ''";
				    }
				        
				    processOutlets(getCustomersQuery);
	     	 }
	     	 else
	     	 {
	     		 showLowAccuracyNotification(nearestLocation[2]);
	     	 }
    	}
    	else
     	 {
     		showLowAccuracyNotification(nearestLocation[2]);
     	 }
     }
     
     // Picks the stored fix with the lowest accuracy value (below 1000)
     private Double[] findNearestLocation()
     {
    	 String[][] recentLoc=recentLocations;
    	 String latitude="0.0";
    	 String longitude="0.0";
    	 String previousAccu="1000";
    	 String sendingAcc="0.0";
    	 
    	 // The strict less-than keeps the earlier slot on ties, and empty slots are skipped.
    	 // Example: accuracies 30, 15, 15, null, 40 pick slot 1. If nothing qualifies, the result
    	 // is 0, 0, 0.
    	 for(int i=0;i<5;i++)
    	 {
	   		if(recentLoc[i][2]!=null && recentLoc[i][2]!="" && Double.parseDouble(recentLoc[i][2])<Double.parseDouble(previousAccu))
	   		{
	   			latitude=recentLoc[i][0];
	   			longitude=recentLoc[i][1];
	   			sendingAcc=recentLoc[i][2];
	   			previousAccu=recentLoc[i][2];
	   		}
    	 }
    	 
    	 return new Double[]{Double.parseDouble(latitude),Double.parseDouble(longitude),Double.parseDouble(sendingAcc)};
     }
     
     private String getSendingMode()
     {
    	 String requestedMode=ConfigStore.getValue("GEOFENCE_DATA_SENDING_THROUGH");
    	 // Unset or empty configuration sends queued records through submitQueuedData.
    	 if(requestedMode==null || requestedMode.equals(""))
    	 {
    		 return "JAVA";
    	 }
    	 else
    	 {
    		 return requestedMode;
    	 }
     }
     
      
     public int checkOutlet(String outletCode)
     {
    	 try
    	 {		 			      
		        // Same queries as updateLocation, narrowed to one outlet code.
		        String getCustomersQuery = "SELECT latitude,longitude,outletCode,outletName FROM "+ConfigStore.getValue("GEOFENCE_DATA_TABLE")+" WHERE latitude IS NOT NULL AND latitude !='' AND outletCode='"+escapeSql(outletCode)+"'";
			    if (!isDefaultGeoDistance()) {
			    	getCustomersQuery="SELECT latitude,longitude,outletCode,outletName,geoDist FROM "+ConfigStore.getValue("GEOFENCE_DATA_TABLE")+" WHERE latitude IS NOT NULL AND latitude !='' AND outletCode='"+escapeSql(outletCode)+"'  AND geoDist IS NOT NULL AND geoDist != ''";
			    }
			    
			    JSONArray arrayOutlets=runQueryToJsonArray(getCustomersQuery);
		    
			    // Returns 105 when the outlet is missing or has no coordinates, 99 on any
			    // exception, and otherwise the handler's status code.
			    if(arrayOutlets.length()>0)
				{
			    	JSONObject outlet = arrayOutlets.getJSONObject(0);
		            double outletLatetude = Double.parseDouble(outlet.getString("latitude"));
		            double outletLongitude = Double.parseDouble(outlet.getString("longitude"));
		            Double distance = distanceMeters(currentLocation.latitude, currentLocation.longitude, outletLatetude, outletLongitude);
				 
		            double radialDistance;
		            if(isDefaultGeoDistance()){
		         		 radialDistance=defaultGeoDistance;
		            }
		            else
		            {
		              	if(outlet.has("geoDist") && !outlet.optString("geoDist","").equals("")){
		              		radialDistance = Double.parseDouble(outlet.getString("geoDist"));
		              	}
		              	else
		              	{
		              		radialDistance =defaultGeoDistance;
		              	}
		            }
			    	
			    	Date date = new Date();
			    	String currentDate=dateFormat.format(date);
			    	
			    	if(getMode().equals("AUTO_OUT"))
			    	{
			    		return handleEntry(radialDistance, distance, outlet, currentDate);
					}
			    	else
			    	{
			    		return handleExit(radialDistance, distance, outlet, currentDate);
					}
			    	
				}
			    else
			    {
			    	return 105;
			    }
    	 }
    	 catch (Exception e) {
    		 e.printStackTrace();
			 return 99;
		}
     }
     
     /**
      * Writes into slot locationIndex and moves it on to the next slot, so the five slots keep the
      * last five fixes.
      */
     private void storeLocation(Location location)
     {
    	 if(locationIndex<5)
    	 {
    		 // Stored as text, so findNearestLocation has to parse them back with
    		 // Double.parseDouble.
    		 recentLocations[locationIndex][0]=""+location.getLatitude();
        	 recentLocations[locationIndex][1]=""+location.getLongitude();
        	 recentLocations[locationIndex][2]=""+location.getAccuracy();
        	 locationIndex=(locationIndex+1)%5;
    	 }
    	 else
    	 {
    		 locationIndex=0;
    	 }
     }
     
     private void checkOutletsInArray(JSONArray arrayOutlets) throws JSONException
     {
    	 
    	 double radialDistance;
    	 // The day string is computed once, so every outlet in one pass records the same date.
    	 Date date = new Date();
	     String currentDate=dateFormat.format(date);
	     for (int i=0;i<arrayOutlets.length();i++)
	        {
	            JSONObject outlet = arrayOutlets.getJSONObject(i);
	
	            double outletLatetude = Double.parseDouble(outlet.getString("latitude"));
	            double outletLongitude = Double.parseDouble(outlet.getString("longitude"));
	            Double distance = distanceMeters(currentLocation.latitude, currentLocation.longitude, outletLatetude, outletLongitude);
	            
		   		 if(isDefaultGeoDistance()){
					 radialDistance=defaultGeoDistance;
		   		 }else{
		   			 if(outlet.has("geoDist") && !outlet.optString("geoDist","").equals("")){
		   				 radialDistance = Double.parseDouble(outlet.getString("geoDist"));
		        	}else{
		        		radialDistance = defaultGeoDistance;
		        	}
	            }
		   		 
	            
	            // Inside the radius means entry, and between the radius and ten times it means
	            // exit; exactly on the radius or beyond ten times it does nothing. Example: radius
	            // 200 gives entry at 150, exit at 1500 and nothing at 2500.
	            if (radialDistance > distance)
	            {
					handleEntry(radialDistance, distance, outlet, currentDate);
				}
	            else if(radialDistance < distance && ((10*radialDistance) >= distance))
	            {
	            	handleExit(radialDistance, distance, outlet, currentDate);
	            }
	        }
	    	
	        // Notifications added during this pass decide the speech: several give one general
	        // prompt, one is read out in full. Clearing the list afterwards keeps them out of the
	        // next pass.
	        if(pendingMessages.size()>1){
	        	speak("Multiple outlets detected. Kindly pay attention on notification area");
	        }else if(pendingMessages.size()==1){
	        	speak(pendingMessages.get(0));
	        }
	        pendingMessages.clear();
    	 
     }
     
     private int handleEntry(double radialDistance, double distance, JSONObject outlet, String currentDate) throws JSONException
     {
    	 // A radius of 0 counts as always inside; otherwise an outlet at or beyond its radius
    	 // returns 103.
    	 if ((radialDistance > distance) || (radialDistance==0))
 		{
 	 		// The lookup has no date filter, so any earlier row for the outlet counts as a
 	 		// previous entry.
 	 		String getEnteredTimeQuery = "SELECT enteredTime FROM NewGeofence WHERE outletCode='"+escapeSql(outlet.getString("outletCode"))+"'";

	 	 	Object queryResult=Database.executeRawQuery(getEnteredTimeQuery);
	 	 	
	    	JSONArray enteredTimeArr = new JSONArray(queryResult.toString());

	        if(enteredTimeArr.length()>0 && enteredTimeArr.getJSONObject(0).length()>0)
	        {
	        	Long enteredTime=Long.parseLong(enteredTimeArr.getJSONObject(0).getString("enteredTime"));
	        	Long currentTime = System.currentTimeMillis();
	           
	        	// maxTime is compared with a millisecond difference. Example: maxTime 3,600,000
	        	// and an entry two hours ago give 7,200,000 >= 3,600,000, so a new entry is
	        	// recorded; an entry 30 minutes ago returns 102.
	        	if((currentTime-enteredTime)>=Long.parseLong(ConfigStore.getValue("maxTime")))
	        	{
			       JSONObject jsonObject = new JSONObject();
			       JSONArray jsonArray = new JSONArray();
			      
			        jsonObject.put("outletCode", outlet.getString("outletCode"));
			        jsonObject.put("outletName", outlet.getString("outletName"));
			        // A re-entry gets a new entry time with exitTime and status both Pending,
			        // which is the state handleExit looks for.
			        jsonObject.put("enteredTime", ""+System.currentTimeMillis());
			        jsonObject.put("exitTime", "Pending");
			        jsonObject.put("status", "Pending");
			        jsonObject.put("date",currentDate);
			        jsonObject.put("latitude", outlet.getString("latitude"));
				    jsonObject.put("longitude", outlet.getString("longitude"));
				    
				    jsonArray.put(jsonObject); 
				    
				    long result = Database.insertOrUpdate("NewGeofence", jsonArray);
				    
				    if(result!=-1)
				    {
				    	showNotification(outlet.getString("outletCode"),outlet.getString("outletName"), "Entered");
				    	return 100;
				    }
				    else
				    {
				    	return 101;
				    }
				}
	        	else
	        	{
	        		return 102;
	        	}
			
	        }
	        else if(enteredTimeArr.length()==0 ||  enteredTimeArr.getJSONObject(0).length()==0 )
	        {
		       JSONObject jsonObject = new JSONObject();
		       JSONArray jsonArray = new JSONArray();
		       
				jsonObject.put("outletCode", outlet.getString("outletCode"));
				jsonObject.put("outletName", outlet.getString("outletName"));
				jsonObject.put("enteredTime", ""+System.currentTimeMillis());
				jsonObject.put("exitTime", "Pending");
				jsonObject.put("status", "Pending");
				jsonObject.put("date",currentDate);
				jsonObject.put("latitude", outlet.getString("latitude"));
				jsonObject.put("longitude", outlet.getString("longitude"));
			    
				jsonArray.put(jsonObject); 
			    long result=Database.insertOrUpdate("NewGeofence", jsonArray);
			    
			    if(result!=-1)
			    {
			    	showNotification(outlet.getString("outletCode"),outlet.getString("outletName"), "Entered");
			    	return 100;
			    }
			    else
			    {
			    	return 101;
			    }
	    	}
	    	else
	    	{
	    		return 99;
	    	}
		}
			return 103;
	 }
     
     // Great-circle distance in meters
     double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
    	  // Spherical law of cosines: the central angle is the arc-cosine of this sum, in degrees,
    	  // before the unit conversions below.
    	  double theta = lon1 - lon2;
    	  double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
    	  // Clamping at 1 keeps acos defined when rounding pushes the sum just above 1, which can
    	  // happen for identical points.
    	  dist = Math.acos(Math.min(dist, 1));
    	  dist = toDegrees(dist);
    	  // Degrees times 60 give nautical miles, and 1.1515 turns those into statute miles.
    	  // Example: one degree of latitude gives 69.09 miles, about 111,189 m after the next
    	  // line.
    	  dist = dist * 60 * 1.1515;

    	  dist = dist * 1.609344 * 1000;
    	  return (dist);
     }
    
    private double toRadians(double degrees) {
    	  return degrees * Math.PI / 180.0;
    }
    
    private double toDegrees(double radians) {
    	  return radians * 180.0 / Math.PI;
    }
    
    private void showNotification(String outletCode,String outletName,String status)
    {
    	try
    	{
    		Intent appIntent = new Intent(context,ApplicateProject.class);
    		PendingIntent pendingIntent = PendingIntent.getActivity(context,0, appIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    		int requestID = 0,notificationIcon = R.drawable.notificationicon;
    		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    		{
    			// The channel is created on every call; creating a channel that already exists
    			// leaves it as it is.
    			NotificationChannel mChannel = new NotificationChannel("channel1", "channel1", NotificationManager.IMPORTANCE_HIGH);
    			notificationManager.createNotificationChannel(mChannel);
    		}
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"channel1");
    		// Text for non-entry statuses; an Entered status replaces both title and message
    		// below.
    		String contentTitle="Data sent successfully : "+outletCode;
    		String contentMessage="You have visited "+outletName;
    		
    		if(status.equalsIgnoreCase("Entered"))
    		{
    			contentTitle="You have reached to : "+outletCode;
    			contentMessage="You are arriving to "+outletName;
    		}
    		
    		mBuilder.setAutoCancel(true);
    		mBuilder.setDefaults(Notification.DEFAULT_ALL);
    		mBuilder.setWhen(System.currentTimeMillis());
    		mBuilder.setSmallIcon(notificationIcon);
    		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon));
    		mBuilder.setTicker("notification");
    		mBuilder.setContentTitle("'"+outletName+"' " +status);
    		mBuilder.setContentText(contentTitle);
    		// This later call replaces the DEFAULT_ALL set above, so the notification uses no
    		// default sound, vibration or lights.
    		mBuilder.setDefaults(0);
    		mBuilder.setContentIntent(pendingIntent);
    		mBuilder.setVibrate(new long[] { 500, 500 });
    		mBuilder.setSubText(status);
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        	{
        		notificationIcon = R.drawable.notificationicon;
        		mBuilder.setSmallIcon(notificationIcon);
        		mBuilder.setColor(Color.parseColor("#ffffff"));
        	} 
        	else
        	{
        		mBuilder.setSmallIcon(R.drawable.notificationicon);
        	}
    		
    		// Non-digit runs act as delimiters, so the first number in the code becomes the id.
    		// Example: OUT0042 gives 42, so that outlet's entry and exit notices replace each
    		// other.
    		Scanner in = new Scanner(outletCode).useDelimiter("[^0-9]+");
    		try
    		{
    			requestID = in.nextInt();
    		}
    		catch (Exception e) 
    		{
    			// Just Continue
			}
    		
    		// Codes with no digits, a number too large for an int, or a number equal to 0 fall
    		// back to the running counter.
    		if(requestID==0)
    		{    	
    			requestID = nextNotificationId();				
    		}
    		
    		// The spoken message is added before notify; any exception here is caught, so a failed
    		// notification never stops the caller.
    		pendingMessages.add(contentMessage);
    		notificationManager.notify(requestID, mBuilder.build());
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
	
    }
    
    
    private void saveSubmittedRecord(String outletCode,String outletName,String enteredTime,String exittime,String latitude,String longitude,String currentDate) throws JSONException
     {
	       JSONObject jsonObject = new JSONObject();
	       JSONArray jsonArray = new JSONArray();
	       jsonObject.put("outletCode", outletCode);
			jsonObject.put("outletName", outletName);
			jsonObject.put("enteredTime", enteredTime);
			jsonObject.put("exitTime", exittime);
			jsonObject.put("status", "Submitted");
			jsonObject.put("date",currentDate);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
		    
			jsonArray.put(jsonObject); 
		    // The return value is ignored, so a failed write leaves the row Queued even though its
		    // request is already enqueued.
		    Database.insertOrUpdate("NewGeofence", jsonArray);
	 	 
    }
    
    private void showLowAccuracyNotification(Double accuracy)
    {
    	try
    	{
    		Intent appIntent = new Intent(context,ApplicateProject.class);
    		PendingIntent pendingIntent = PendingIntent.getActivity(context,0, appIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    		// Channel2 is separate from the visit notifications, so it can be managed apart from
    		// them.
    		int notificationIcon = R.drawable.icon;
    		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		String channelId="channel2";
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    		{
    			NotificationChannel mChannel2 = new NotificationChannel(channelId, "Low accuracy notification", NotificationManager.IMPORTANCE_HIGH);
    			notificationManager.createNotificationChannel(mChannel2);
    		}
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId);
    		mBuilder.setAutoCancel(true);
    		mBuilder.setDefaults(Notification.DEFAULT_ALL);
    		mBuilder.setWhen(System.currentTimeMillis());
    		mBuilder.setSmallIcon(notificationIcon);
    		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon));
    		mBuilder.setTicker("notification");
    		mBuilder.setContentTitle("Low Accuracy Rate");
    		mBuilder.setContentText("Accuracy more than 500m detected");
    		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    		style.bigText("Check your internet connectivity or open app to refresh location.");
    		mBuilder.setStyle(style);
    		mBuilder.setDefaults(0);
    		mBuilder.setContentIntent(pendingIntent);
    		mBuilder.setSubText("Attention");
    		
    		
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        	{
        		notificationIcon = R.drawable.icon;
        		mBuilder.setSmallIcon(notificationIcon);
        		mBuilder.setColor(Color.parseColor("#ffffff"));
        	} 
        	else
        	{
        		mBuilder.setSmallIcon(R.drawable.icon);
        	}  
        	
        	// A fixed id means each new low-accuracy warning replaces the previous one instead of
        	// stacking.
        	int requestId=18018;
        	notificationManager.notify(requestId, mBuilder.build());
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
	
    }
}
