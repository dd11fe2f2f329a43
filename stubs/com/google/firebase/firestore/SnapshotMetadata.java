// Stand-in for Firebase's Firestore SnapshotMetadata (not served here).
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    /** True for a change made through this client and not yet confirmed by the server. */
    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
