/*
 * Turns a notification message in JSON into the page URL to open, and can first record that the
 * notification was viewed. The category is compared against fixed values in order, and the first
 * match picks a bundled asset page or an entry-page fragment. If no named category matches, a
 * "feature" field sends it to that feature, and anything else goes to a default fragment. Any
 * exception while routing makes the result null. Recording builds a job description with the
 * notification as its only data object and hands it to JobQueue.
 */
package com.brisaria.BauliMT.app;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUrlBuilder {
	
	/**
	 * The five exact categories are tested before "feature", so a "Store Out" message with a
	 * feature still goes to the store page. A message without "category" throws and returns null.
	 */
	public String buildNotificationUrl(String msg) {
		String url = null;
		try {
             JSONObject jsonData = new JSONObject(msg);
            // The view is recorded before routing; a failure to record it, such as a missing
            // "recipi" key, is printed and the page is still chosen.
            if(ConfigStore.getValue("SAVE_ACTION") != null && ConfigStore.getValue("SAVE_ACTION").equals("true")){
            	try {
            		saveNotificationAction(jsonData);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
			}
            if (jsonData.has("otherTypeNotify")) {
            	jsonData.getString("otherTypeNotify");
            }
            // Spaces become "+", e.g. "New Offer" gives "New+Offer"; this form is used only in the
            // feature and default branches.
            String category = jsonData.get("category").toString().replaceAll(" ", "+");
            if (jsonData.get("category").toString().equals("Store Out")) {
            	if(AppSettings.clientName.equals("AppsDaily")){
        			// The payload splits on "~" into a fragment and a role, e.g. "S12~TL" gives
        			// storeinout.html#S12. A payload without "~" throws on index 1 and yields
        			// null.
        			String stDetails[] = jsonData.get("payload").toString().split("~");
        			if (stDetails[1].equals("TL") || stDetails[1].equals("TRAINER")) {
        				url = "file:///android_asset/www/AppsDaily/storeinout.html#"+URLEncoder.encode(stDetails[0]); 
        			} else {
        				url = "file:///android_asset/www/AppsDaily/SelectStore.html#"+URLEncoder.encode(stDetails[0]); 
					}
        		} else {
        			url = "file:///android_asset/www/index.html#SelectStore#"+URLEncoder.encode(jsonData.get("payload").toString());
        		}
            }else if (jsonData.get("category").toString().equals("PJPChange")) {
            	// Payload and category are joined with no separator before encoding, e.g. "P1"
            	// gives "P1PJPChange".
            	url = "file:///android_asset/www/SelectStore.html#"+URLEncoder.encode(jsonData.get("payload").toString()+jsonData.get("category").toString());
			}else if (jsonData.get("category").toString().equals("Allocated")) {
                url = "file:///android_asset/www/Relaxo/OrderInvoiceStatus.html#"+URLEncoder.encode(jsonData.get("category").toString());
            }else if (jsonData.get("category").toString().equals("Sukam_Edited")) {
                url = "file:///android_asset/www/SuKam/OrderInvoiceStatus.html#"+URLEncoder.encode(jsonData.get("category").toString());
            }else if (jsonData.get("category").toString().equals("DataChange")) {
                url = "file:///android_asset/www/"+AppSettings.clientName+"/index.html#"+URLEncoder.encode(jsonData.get("category").toString());
            }else if (jsonData.has("feature")){ 
            	if (jsonData.get("feature").equals("sellina")) {
            		if (jsonData.has("subcategory")) {
            			// Unlike the other branches, the payload here goes into the URL without
            			// encoding.
            			url = AppSettings.entryPage + "#openFeature#" + jsonData.get("feature").toString() + "#Sellina-Notification#true#notification#" + jsonData.get("payload").toString() + "#sendQuestion#showQuestion#" + jsonData.get("subcategory").toString();
            		} else {
            			url = AppSettings.entryPage + "#openFeature#" + jsonData.get("feature").toString() + "#Sellina-Notification#true#notification#" + jsonData.get("payload").toString() + "#sendQuestion#loginsellinausermob" ;
            		}            		
            	} else {
            		// A missing otherKeys also reads as "", so it takes the shorter form.
            		if("".equals(jsonData.optString("otherKeys"))){
            			url = AppSettings.entryPage + "#openFeature#" + jsonData.get("feature").toString() + "#" + category + "#true#notification#" + URLEncoder.encode(jsonData.optString("payload"));
                    } else {
                    	url = AppSettings.entryPage + "#openFeature#" + jsonData.get("feature").toString() + "#" + category + "#true#notification#" + URLEncoder.encode(jsonData.optString("payload")) + "#otherKeys#" + URLEncoder.encode(jsonData.optString("otherKeys")) ;
                    }
            	}            	
            } else if (jsonData.get("category").toString().equals("OrderStatus")) {
            	// Both ordNo and userName are required; either missing throws and the URL is null.
            	url = "file:///android_asset/www/index.html#OrderStatus#"+URLEncoder.encode(jsonData.get("ordNo").toString())+"#"+URLEncoder.encode(jsonData.get("userName").toString());
            }else if (jsonData.get("category").toString().equals("OrderTracking")) {
            	url = "file:///android_asset/www/index.html#openFeature#orderTracking#true#orderTracking";
            }else if (jsonData.get("category").toString().equals("Opinion")) {
            	url = "file:///android_asset/www/index.html#openFeature#Opinion#true#Opinion";
            }
            else if (jsonData.get("category").toString().equals("None")) {
            	url = "file:///android_asset/www/index.html";
            } 
            else {
            	// E.g. category "New Offer" gives entryPage#New+Offer#true#notification.
            	url = AppSettings.entryPage + "#" + category + "#true#notification";
            }
		}catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

    /**
     * Works on a copy made from the text form, so the caller's object is not changed. A missing
     * "recipi" throws JSONException.
     */
    public void saveNotificationAction(JSONObject notification) throws JSONException {
        JSONObject jsonData = new JSONObject(notification.toString());
        jsonData.put("actionId","notificationView");
        jsonData.put("userName",notification.getString("recipi"));
        jsonData.put("actionTime",new Date().getTime());

        JSONObject param = new JSONObject();
        JSONObject sampleJSON = new JSONObject();
        JSONArray arrayJSON = new JSONArray();
        JSONObject dataObject = new JSONObject();
        // Nests the record as details.objects[0].data, the path read back below for the request
        // id.
        dataObject.put("data", jsonData);
        arrayJSON.put(dataObject);
        sampleJSON.put("objects", arrayJSON);
        param.put("details", sampleJSON);

        // Uses ALTSERVERURL when it is set and non-empty, otherwise SERVER_URL. A null CLIENT_LOB
        // becomes an empty lob parameter.
        String sampleURL = ConfigStore.getValue(ConfigStore.getValue("ALTSERVERURL") ==  null || ConfigStore.getValue("ALTSERVERURL").equals("") ?  "SERVER_URL" : "ALTSERVERURL")
                + "/bulkdataRS?operationName=saveAction&key=ActionPersist&isStageWise=true&lob="
                + (ConfigStore.getValue("CLIENT_LOB") != null ? ConfigStore.getValue("CLIENT_LOB") : "");

        param.put("targetUrl",sampleURL);

        param.put("postParametrName", "SimpleUpload");

        param.put("imageURIAttribute", JSONObject.NULL);

        Date currentDate = new Date();

        param.put("date", currentDate);
        param.put("isEditalbeNode", true);
        param.put("currDate", new Date());
        param.put("upChoice", "Send");
        param.put("nodeID", JSONObject.NULL);
        param.put("userName", notification.getString("recipi"));
        param.put("categoryName", "userAction");
        param.put("logCategory", "userAction");
        param.put("methodName", "serializeData");
        param.put("pKey", "N/A");
        param.put("fKey", "N/A");
        String postReqID = JSONObject.NULL.toString();
        String tempJson = sampleJSON.toString();
        // Request id is taken from the first data key unless ids are ignored, then a timestamp is used
        if (AppSettings.reqIdIgnore == false) {
            JSONObject json = new JSONObject(tempJson);
            // Reads "objects"[0].data of the job's details, the recorded notification.
            JSONObject data = json.getJSONArray("objects").getJSONObject(0).getJSONObject("data");
            JSONArray jsonArray = data.names();
            postReqID = jsonArray.getString(0);
        } else {
            if (postReqID == null || postReqID.equals("") || postReqID.equals("null"))
                postReqID = "" + System.currentTimeMillis();
        }
        param.put("postReqID", postReqID);
        param.put("postStatus", "Pending");
        param.put("postReason", "N/A");
        param.put("postBlobUpload", "N/A");
        param.put("postBlobUploadURL", "N/A");
        if (!param.getString("fKey").equals("N/A"))
            DataInventoryXML.checkPkeystatus(param.getString("fKey"));
        // The job is only queued here; nothing is sent by this method.
        JobQueue.enqueue(param);
    }
}
