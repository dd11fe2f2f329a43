// Stand-in for Firebase's Firestore ListenerRegistration (not served here).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
