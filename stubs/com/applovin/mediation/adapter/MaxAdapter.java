/* Stand-in for the AppLovin MAX SDK (not served here): the members the ads code calls, doing nothing. */
package com.applovin.mediation.adapter;

public interface MaxAdapter {
    enum InitializationStatus {
        INITIALIZED_FAILURE
    }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String message);
    }
}
