// Stand-in for Firebase's Firestore CollectionReference (not served here).
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, collection + "/" + id);
    }
}
