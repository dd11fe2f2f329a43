/*
 * Wraps Firestore as a singleton that registers this device under
 * collection/docname/devices/<device id>. It turns changes to that device document into JavaScript
 * refresh calls through ApplicateJSBridge. init builds the instance once and disables offline
 * persistence. eventListener watches the device document; when the watch reports no changes, it
 * creates the parent document if missing and merges a fresh device record. The device id is the
 * static IMEI field, set in the constructor. Write results are reported to the page's consolePrint
 * function.
 */
package org.apache.cordova.FirestoreRefresh;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.brisaria.BauliMT.app.DeviceDetails;
import com.brisaria.BauliMT.app.DeviceUuid;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireStoreDB {

    /**
     * Holds only the most recent outer device listener, because each eventListener call overwrites
     * it, and this is the one detachListener removes.
     */
    private static ListenerRegistration registration;
    private static Logger logger = LoggerFactory.getLogger(FireStoreDB.class);
    /**
     * Created and read only inside init's class lock.
     */
    private static FireStoreDB INSTANCE = null;
    /**
     * The IMEI when READ_PHONE_STATE was granted and it could be read; otherwise the app's own
     * device UUID, so that the device document id is never empty.
     */
    private static String IMEI = "";
    private FirebaseFirestore db;
    private final ApplicateJSBridge bridge;
    private TelephonyManager telephonyManager;

    /**
     * If the bridge returns no activity, the resulting exception is logged and IMEI keeps its
     * earlier value, which is empty on first construction.
     */
    FireStoreDB() {
        db = FirebaseFirestore.getInstance();
        bridge = new ApplicateJSBridge();
        try {
            Activity activity = bridge.getApplicateProjectInstance();
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // The IMEI is read only when READ_PHONE_STATE is granted; otherwise the check below
            // falls through to the UUID.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                IMEI = DeviceDetails.getImei(telephonyManager);
            }
            if (IMEI == null || IMEI.isEmpty()) {
                IMEI = new DeviceUuid(activity).getUuid().toString();
            }
        } catch (Exception e) {
            logger.error("Exception : ", e);
        }
    }

    /**
     * singleton instance
     */
    public static FireStoreDB init() {
        // The lock ensures that concurrent first calls build a single instance. Firestore accepts
        // settings only before the instance is first used, so persistence is disabled right after
        // construction and before any caller gets the instance.
        synchronized (FireStoreDB.class) {
            if (INSTANCE == null) {
                INSTANCE = new FireStoreDB();
                INSTANCE.disablePersistence();
            }
            return INSTANCE;
        }
    }

    public void addOrMergeDocument(DocumentReference documentReference, Map<String, Object> data) {
        // With merge, only the keys in data are written and other existing fields keep their
        // values; a missing document is created. The outcome arrives asynchronously, after this
        // method returns.
        documentReference.set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", "DocumentSnapshot successfully merged!", "consolePrint");
                        logger.info("DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", ("Error writing document on Firestore : " + e.getMessage()), "consolePrint");
                        logger.warn("Error writing document", e);
                    }
                });
    }

    public void detachListener() {
        try {
            // The registration is null if eventListener never ran.
            if (registration != null) {
                registration.remove();
            }
        } catch (Exception e) {
            logger.error("Exception : ", e);
        }
    }

    public void disablePersistence() {
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        db.setFirestoreSettings(settings);
    }

    public void eventListener(final String collection, final String docname) {
        final CollectionReference colref = db.collection(collection)
                .document(docname)
                .collection("devices");
        // Matching on the document id limits the query to at most one document, this device's own.
        // The first snapshot reports the current state.
        registration = colref.whereEqualTo(FieldPath.documentId(), getIMEI())
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                        if (e != null) {
                            bridge.sendToJavascript("FIREBASE_REFRESH", "Cannot listen", "consolePrint");
                            logger.info("cannot listen");
                            return;
                        }
                        List<DocumentChange> documentChange = queryDocumentSnapshots.getDocumentChanges();
                        // An empty change list, as on the first snapshot when no device document
                        // exists yet, starts the registration path instead of a refresh.
                        if (documentChange.size() == 0) {
                            final DocumentReference docreff = db.collection(collection).document(docname);
                            // This second listener watches the parent document, and its
                            // registration is not stored. No changes here means the parent is
                            // missing, so it is created with _id set to docname. The device record
                            // is merged on every event of this listener.
                            db.collection(collection).whereEqualTo(FieldPath.documentId(), docname)
                                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                        @Override
                                        public void onEvent(QuerySnapshot queryDocumentSnapshots1, FirebaseFirestoreException e) {
                                            if (e != null) {
                                                return;
                                            }
                                            if (queryDocumentSnapshots1.getDocumentChanges().size() == 0) {
                                                Map<String, Object> dataref = new HashMap<>();
                                                dataref.put("_id", docname);
                                                addOrMergeDocument(docreff, dataref);
                                            }
                                            FirestoreAutoRefreshBean bean = new FirestoreAutoRefreshBean();
                                            bean.set_id(IMEI);
                                            // A new device starts with an empty collections list
                                            // and servertime 0, with mobiletime set to the current
                                            // epoch milliseconds.
                                            bean.setCollections(new ArrayList<String>());
                                            bean.setMobiletime(System.currentTimeMillis());
                                            bean.setServertime(0);
                                            DocumentReference myDoc = getDocumentReference(collection, docname, "devices", bean.get_id());
                                            // Jackson turns the bean into a map with the keys _id,
                                            // collections, mobiletime and servertime. Firestore
                                            // stores these as the device document's fields.
                                            Map<String, Object> data2 = ObjectMapperInstanceProvider.OBJECT_MAPPER.convertValue(bean, Map.class);
                                            addOrMergeDocument(myDoc, data2);
                                            logger.info("### FIREBASE_REFRESH Hit at " + getClass().getName() + " operation-- " + "instance Creation/Updation");
                                        }
                                    });
                        } else {
                            for (DocumentChange dc : documentChange) {
                                DocumentSnapshot snap = dc.getDocument();
                                // Pending writes mark a change made by this device that the server
                                // has not yet confirmed. Only server changes are relayed, so the
                                // device's own merge above does not trigger a refresh in the page.
                                String source = snap != null && snap.getMetadata().hasPendingWrites()
                                        ? "Local" : "Server";
                                // The collections field is sent as its toString text, so a list
                                // holding orders and items arrives in JavaScript as [orders,
                                // items].
                                logger.info("### FIREBASE_REFRESH Hit at " + getClass().getName() + " operation-- " + dc.getType() + " data-- " + dc.getDocument().get("collections").toString());
                                if (source.equals("Server")) {
                                    // ADDED maps to triggerAddedRefresh and MODIFIED to
                                    // triggerRefresh, each passing the collections text. REMOVED
                                    // maps to triggerDocumentRemove with a fixed message.
                                    switch (dc.getType()) {
                                        case ADDED:
                                            bridge.sendToJavascript("FIREBASE_REFRESH", dc.getDocument().get("collections").toString(), "triggerAddedRefresh");
                                            break;
                                        case MODIFIED:
                                            bridge.sendToJavascript("FIREBASE_REFRESH", dc.getDocument().get("collections").toString(), "triggerRefresh");
                                            logger.info("document is modified");
                                            break;
                                        case REMOVED:
                                            bridge.sendToJavascript("FIREBASE_REFRESH", "Document removed.", "triggerDocumentRemove");
                                            logger.info("document is removed");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                });
    }

    public FirebaseFirestore getDb() {
        return db;
    }

    /**
     * Builds the four-level path projectId/projectName/tablename/colname; eventListener passes
     * (collection, docname, "devices", device id).
     */
    public DocumentReference getDocumentReference(String projectId, String projectName, String tablename, String colname) {
        return db.collection(projectId)
                .document(projectName)
                .collection(tablename)
                .document(colname);

    }

    public String getIMEI() {
        return IMEI;
    }

    public void updateDocument(DocumentReference documentReference, Map<String, Object> data) {
        // Unlike set with merge, update fails when the document does not exist. Each key given
        // replaces its whole field, so a collections list is overwritten, not appended to.
        documentReference.update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", "DocumentSnapshot successfully updated!", "consolePrint");
                        logger.info("DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        bridge.sendToJavascript("FIREBASE_REFRESH", ("Error writing document on Firestore : " + e.getMessage()), "consolePrint");
                        logger.warn("Error writing document", e);
                    }
                });

    }
    /**
     * Builds a top-level reference projectId/docname, the level that holds the devices
     * subcollection.
     */
    public DocumentReference getDocumentReference(String projectId,String docname) {
        return db.collection(projectId)
                .document(docname);

    }
}
