/*
 * Sends one prepared post on a new thread and turns the server's reply into update jobs on
 * JobQueue, so the caller returns at once. The queue's consumer applies the resulting changes.
 * postParameterName chooses between multipart and simple upload. In every case, the node named by
 * nodeID is queued to have isEngaged set back to N.
 */
package com.brisaria.BauliMT.app;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmediatePostSender {

    Logger logger= LoggerFactory.getLogger(ImmediatePostSender.class);

    public ImmediatePostSender(){}
    /**
     * Each call starts its own thread, so concurrent calls post in parallel. A name other than
     * MultiUpload or SimpleUpload, in any letter case, sends nothing and only queues the release
     * job.
     */
    public void sendImmediatePost(JSONObject immediatePostData, String postParameterName, String nodeID){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject responseFromServer = new JSONObject();
                try {
                    if (postParameterName.equalsIgnoreCase("MultiUpload")) {
                        responseFromServer = ServerUtilities.immediateMultiPartPost(immediatePostData);
                    } else if (postParameterName.equalsIgnoreCase("SimpleUpload")) {
                        responseFromServer = ServerUtilities.immediateSimplePost(immediatePostData);
                    }
                }catch(Exception e){
                    // Only the node id is logged. The response stays as the empty object, so the
                    // update jobs below are skipped.
                    logger.error("Exception while immediate post "+nodeID);
                }finally{
                    // The node is always released from being engaged, whatever the outcome
                    try {
                        // A null or empty reply skips straight to releasing the node. This covers
                        // an unrecognised upload style and a post that threw.
                        if (responseFromServer != null && responseFromServer.length() > 0) {
                            // All five keys are read before anything is queued. A missing key
                            // throws JSONException here, so no partial set of updates reaches the
                            // queue.
                            String responseRequestID = responseFromServer.get("reqID").toString();
                            String responseStatus = responseFromServer.get("status").toString();
                            String responseReason = responseFromServer.get("reason").toString();
                            String responseBlobUpload = responseFromServer.get("blobUpload").toString();
                            String responseBlobURL = responseFromServer.get("blobUrls").toString();
                            if (postParameterName.equalsIgnoreCase("MultiUpload")) {
                                // Multipart replies also carry blob results. These are queued
                                // ahead of the status and reason jobs, keyed by the reqID the
                                // server returned rather than by nodeID.
                                JSONObject jsonObjectBlobUpload = new JSONObject();
                                jsonObjectBlobUpload.put("methodName", "updateblopUploadByID");
                                jsonObjectBlobUpload.put("reqID", responseRequestID);
                                jsonObjectBlobUpload.put("blopUpload", responseBlobUpload);
                                JobQueue.enqueue(jsonObjectBlobUpload);

                                JSONObject jsonObjectBlobURL = new JSONObject();
                                jsonObjectBlobURL.put("methodName", "updateblopUploadUrlsByID");
                                jsonObjectBlobURL.put("reqID", responseRequestID);
                                jsonObjectBlobURL.put("blopUploadUrls", responseBlobURL);
                                JobQueue.enqueue(jsonObjectBlobURL);
                            }

                            JSONObject jsonObjectStatus = new JSONObject();
                            jsonObjectStatus.put("methodName", "updateStatusByID");
                            jsonObjectStatus.put("reqID", responseRequestID);
                            jsonObjectStatus.put("status", responseStatus);
                            JobQueue.enqueue(jsonObjectStatus);

                            JSONObject jsonObjectReason = new JSONObject();
                            jsonObjectReason.put("methodName", "updateReasonByID");
                            jsonObjectReason.put("reqID", responseRequestID);
                            jsonObjectReason.put("reason", responseReason);
                            JobQueue.enqueue(jsonObjectReason);
                        }
                    }catch(JSONException je){
                        logger.error("Exception while updating status of immediate post node id: "+nodeID);
                    }
                    finally {
                        // The release is keyed by nodeID, not by the server's reqID, so it is
                        // queued even when no reply arrived.
                        JSONObject jsonObjectAttributevalue= new JSONObject();
                        try {
                            jsonObjectAttributevalue.put("methodName", "changeAttributeValue");
                            jsonObjectAttributevalue.put("reqID", nodeID);
                            jsonObjectAttributevalue.put("attributeName", "isEngaged");
                            jsonObjectAttributevalue.put("attributeValue", "N");
                        }catch (JSONException je){
                            logger.error("Exception while releasing node from being engaged for id "+nodeID);
                        }
                        // If building this object fails partway, it is still passed on. An object
                        // left empty is dropped by JobQueue.enqueue.
                        JobQueue.enqueue(jsonObjectAttributevalue);
                    }
                }
            }
        }).start(); //Dispatch thread for the immediate post
    }
}
