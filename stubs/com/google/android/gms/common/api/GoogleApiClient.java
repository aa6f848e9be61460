package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Play Services' GoogleApiClient (a sign-in service is not rebuilt here): connect() signs in the
 * stand-in's player and reports onConnected on the main looper; disconnect() signs out.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(ConnectionCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public void connect()
    {
        if (connected || connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        connecting = false;
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isConnecting()
    {
        return connecting;
    }

    public static final class Builder
    {
        private final ConnectionCallbacks callbacks;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            this.callbacks = callbacks;
        }

        public Builder addApi(Api api) { return this; }
        public Builder addScope(Scope scope) { return this; }
        public Builder setGravityForPopups(int gravity) { return this; }
        public Builder setViewForPopups(View view) { return this; }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(callbacks);
        }
    }
}
