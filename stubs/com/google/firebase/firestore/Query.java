// Stand-in for Firebase's Firestore Query (not served here): the documents of one collection, or the one
// with a given id; snapshot listeners are told on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore db;
    final String collection;
    /** Only the document with this id, or every document of the collection when null. */
    private final String id;

    Query(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public Query whereEqualTo(FieldPath field, Object value) {
        return new Query(db, collection, String.valueOf(value));
    }

    boolean matches(String path) {
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash).equals(collection) && (id == null || id.equals(path.substring(slash + 1)));
    }

    /** The matching documents, each as ADDED (a first snapshot). */
    private QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.documents.entrySet()) {
            if (matches(e.getKey())) {
                QueryDocumentSnapshot doc = new QueryDocumentSnapshot(e.getValue(), false);
                docs.add(doc);
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
            }
        }
        return new QuerySnapshot(docs, changes);
    }

    public Task<QuerySnapshot> get() {
        return Task.of(() -> {
            synchronized (FirebaseFirestore.documents) {
                return snapshot();
            }
        });
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(this, listener);
        synchronized (FirebaseFirestore.documents) {
            FirebaseFirestore.watches.add(watch);
            watch.post(snapshot());
        }
        return () -> {
            synchronized (FirebaseFirestore.documents) {
                FirebaseFirestore.watches.remove(watch);
                watch.removed = true;
            }
        };
    }

    /** One snapshot listener on this query. */
    static class Watch {
        final Query query;
        private final EventListener<QuerySnapshot> listener;
        volatile boolean removed;

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /** A write to the document at path; fields are its new ones, or its last ones when removed. */
        void tell(DocumentChange.Type type, String path, Map<String, Object> fields, boolean pendingWrites) {
            List<QueryDocumentSnapshot> docs = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.documents.entrySet()) {
                if (query.matches(e.getKey())) {
                    docs.add(new QueryDocumentSnapshot(e.getValue(), pendingWrites && e.getKey().equals(path)));
                }
            }
            List<DocumentChange> changes = new ArrayList<>();
            changes.add(new DocumentChange(type, new QueryDocumentSnapshot(fields, pendingWrites)));
            post(new QuerySnapshot(docs, changes));
        }

        void post(QuerySnapshot snapshot) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) listener.onEvent(snapshot, null);
            });
        }
    }
}
