/*
 * Holds one shared Jackson mapper, implicitly static and final, for converting beans to maps.
 */
package org.apache.cordova.FirestoreRefresh;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface ObjectMapperInstanceProvider {
    ObjectMapper OBJECT_MAPPER = new ObjectMapper();
}
