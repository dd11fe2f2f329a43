// Stand-in for Firebase Remote Config (not served here): a plain stand-in with no server to fetch from, so each
// key answers a value given on this machine (a JVM system property of the key), else the default that the app gives
// it, or "" when it has none.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<String, Object>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /** There is no server to fetch from: the task succeeds and activates nothing new. */
    public Task<Boolean> fetchAndActivate() {
        return Task.of(() -> false);
    }

    public String getString(String key) {
        Object value = defaults.get(key);
        return System.getProperty(key, value == null ? "" : String.valueOf(value));
    }
}
