package com.brisaria.BauliMT.app;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The client's settings, shipped as settings.properties on the class path. A JVM system
 * property with the same key overrides a setting; a key left out reads as null.
 */
public class ConfigStore {

    private static Properties settings;

    private static synchronized Properties settings() {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = ConfigStore.class.getResourceAsStream("/settings.properties")) {
                settings.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return settings;
    }

    public static String getValue(String key) {
        return System.getProperty(key, settings().getProperty(key));
    }

    public static JSONObject getConfigJson() {
        Map<String, String> all = new HashMap<>();
        for (String key : settings().stringPropertyNames()) {
            all.put(key, getValue(key));
        }
        return new JSONObject(all);
    }

    public static JSONObject getConfigJsonFor(String name) {
        Map<String, String> part = new HashMap<>();
        part.put(name, getValue(name));
        return new JSONObject(part);
    }
}
