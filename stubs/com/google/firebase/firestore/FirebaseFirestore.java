// Stand-in for Firebase's Cloud Firestore (not served here): one in-memory document store shared by the
// process. Each instance is one client of it; snapshot listeners hear every later write that matches their
// query, marked as pending writes when the write came through their own client, as the server's otherwise.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    /** Document path ("collection/doc/collection/doc") to its fields. */
    static final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    static final List<Query.Watch> watches = new ArrayList<>();
    private static FirebaseFirestore instance;

    /** Another client of the same store (as another device would be). */
    public FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** An in-memory store keeps nothing on disk, so there is nothing to set. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Merges fields into the document at path (deletes it when fields is null) and tells the listeners. */
    void write(String path, Map<String, Object> fields, boolean mustExist) throws FirebaseFirestoreException {
        synchronized (documents) {
            Map<String, Object> old = documents.get(path);
            if (mustExist && old == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            }
            Map<String, Object> now = null;
            if (fields != null) {
                now = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
                now.putAll(fields);
                documents.put(path, now);
            } else if (old != null) {
                documents.remove(path);
            } else {
                return;
            }
            DocumentChange.Type type = old == null ? DocumentChange.Type.ADDED
                    : now == null ? DocumentChange.Type.REMOVED : DocumentChange.Type.MODIFIED;
            for (Query.Watch watch : watches) {
                if (watch.query.matches(path)) {
                    watch.tell(type, path, now == null ? old : now, watch.query.db == this);
                }
            }
        }
    }
}
