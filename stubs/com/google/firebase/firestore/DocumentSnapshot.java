// Stand-in for Firebase's Firestore DocumentSnapshot (not served here): a document's fields at one moment.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> fields;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(Map<String, Object> fields, boolean pendingWrites) {
        this.fields = fields;
        this.metadata = new SnapshotMetadata(pendingWrites);
    }

    public Object get(String field) {
        return fields.get(field);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
