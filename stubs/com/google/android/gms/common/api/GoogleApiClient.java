package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play Services' GoogleApiClient (a sign-in service is not rebuilt here): connect() reports on the
 * main looper. Once the stand-in's player account has signed in on this device (through SignInActivity, the
 * sign-in screen), it connects with onConnected; before that it fails with SIGN_IN_REQUIRED, whose resolution
 * opens the sign-in screen. disconnect() ends the connection; the account stays signed in.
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

    /** The stand-in's player account. */
    public static final String PLAYER_ACCOUNT = "player@example.com";
    /** The account signed in on this device, or null. */
    public static String s_account;

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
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
                if (s_account == null)
                {
                    PendingIntent signIn = PendingIntent.getActivity(context, 0, new Intent(context, SignInActivity.class), PendingIntent.FLAG_IMMUTABLE);
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
                    return;
                }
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
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * These ignore their arguments in this stub, while Play Services uses them to set up the
         * connection and place its pop-ups.
         */
        public Builder addApi(Api api) { return this; }
        public Builder addScope(Scope scope) { return this; }
        public Builder setGravityForPopups(int gravity) { return this; }
        public Builder setViewForPopups(View view) { return this; }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }
}
