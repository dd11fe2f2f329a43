// Stand-in for Firebase's Firestore DocumentReference (not served here): writes go to the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    /** Merges data into the document, creating it when missing (merge is the only option). */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return Task.of(() -> {
            db.write(path, data, false);
            return null;
        });
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        return Task.of(() -> {
            db.write(path, data, true);
            return null;
        });
    }

    public Task<Void> delete() {
        return Task.of(() -> {
            db.write(path, null, false);
            return null;
        });
    }
}
