// Stand-in for Firebase's Firestore QueryDocumentSnapshot (not served here): a document found by a query.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(Map<String, Object> fields, boolean pendingWrites) {
        super(fields, pendingWrites);
    }
}
