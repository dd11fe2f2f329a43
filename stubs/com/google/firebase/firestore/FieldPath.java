// Stand-in for Firebase's Firestore FieldPath (not served here): only the document id is queried.
package com.google.firebase.firestore;

public final class FieldPath {
    private static final FieldPath DOCUMENT_ID = new FieldPath();

    private FieldPath() {
    }

    public static FieldPath documentId() {
        return DOCUMENT_ID;
    }
}
