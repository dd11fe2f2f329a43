// Stand-in for Google Play services' GoogleApiClient (not served here): Play services is taken to be
// present, so connect() always succeeds and reports onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void connect() {
        if (connected) return;
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isConnected()) for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    /** A connection that has not reported onConnected yet does not report it. */
    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized void reconnect() {
        connected = false;
        connect();
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Never called: the stand-in's connection does not fail. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Every API runs on Android's own services here, so nothing is kept. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
