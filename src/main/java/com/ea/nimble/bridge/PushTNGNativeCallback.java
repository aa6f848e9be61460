/*
 * Forwards push-notification listener results to native code through BaseNativeCallback. Each call
 * is tagged with the id given at construction and a fixed event number: 0 connection error, 1
 * in-app success, 2 registration success, 3 tracking success. The native side is also told when
 * this object is finalized.
 */
package com.ea.nimble.bridge;

import com.ea.eadp.pushnotification.listeners.IPushListener;

public class PushTNGNativeCallback implements IPushListener{

    /**
     * m_id - index of this callback, shared with the native side.
     */
    private int m_id;

    public PushTNGNativeCallback(int id) {
        m_id = id;
    }

    @Override
    public void finalize() {
        BaseNativeCallback.nativeFinalize(m_id);
    }
    @Override
    public void onGetInAppSuccess(int responseCode, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 1, responseCode, message);
    }

    @Override
    public void onConnectionError(int errorCode, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 0, errorCode, message);
    }

    @Override
    public void onRegistrationSuccess(int responseCode, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 2, responseCode, message);
    }

    @Override
    public void onTrackingSuccess(int responseCode, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 3, responseCode, message);
    }
}
