package com.brisaria.BauliMT.app;

/**
 * The remote settings, each with the default value that is in force until the remote one is
 * fetched.
 */
public enum RemoteConfigKey {
	// Least time between two update checks, in milliseconds
	THRESHOLD_LIMIT(3600000L),
	// Firestore collection that FirestoreRefresh listens on; NODB means none
	FIRESTORE_DB_NAME("NODB");

	private final Object value;

	RemoteConfigKey(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
