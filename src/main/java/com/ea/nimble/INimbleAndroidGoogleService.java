/*
 * Sign-in contract. Callers read getState() and pass a RequestCallback to each request; the
 * callback answers once, with a data map or an Error.
 */
package com.ea.nimble;

import java.util.ArrayList;
import java.util.Map;

/**
 * Google Play Games sign-in as the framework offers it (component "com.ea.nimble.android.google").
 */
public interface INimbleAndroidGoogleService {
    enum State {
        INITIALIZING,
        DISABLED,
        LOGGED_OUT,
        LOGGED_IN
    }

    /** Answers a request once: its data, or the error it failed with. */
    interface RequestCallback {
        void callback(Map<String, Object> data, Error error);
    }

    State getState();

    void login(ArrayList<String> scopes, RequestCallback callback);

    void requestServerAuthCode(String serverClientId, RequestCallback callback);

    void logout();

    void requestUserInfo(RequestCallback callback);
}
