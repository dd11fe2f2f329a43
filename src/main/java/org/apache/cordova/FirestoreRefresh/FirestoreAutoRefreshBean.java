/*
 * Holds the per-device record stored under the devices subcollection: collection names, device id,
 * and device and server times. Jackson converts it to a Firestore field map. NON_NULL drops a null
 * id or list, but both longs are always emitted, so removeTable strips servertime itself.
 */
package org.apache.cordova.FirestoreRefresh;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FirestoreAutoRefreshBean {

    private List<String> collections;

    private String _id;

    private long mobiletime;

    private long servertime;

    public List<String> getCollections() {
        return collections;
    }

    public long getMobiletime() {
        return mobiletime;
    }

    public long getServertime() {
        return servertime;
    }

    public String get_id() {
        return _id;
    }

    public void setCollections(List<String> collections) {
        this.collections = collections;
    }

    public void setMobiletime(long mobiletime) {
        this.mobiletime = mobiletime;
    }

    public void setServertime(long servertime) {
        this.servertime = servertime;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
