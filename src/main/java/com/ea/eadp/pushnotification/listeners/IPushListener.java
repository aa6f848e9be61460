/*
 * Each successful request kind of IPushService reports through its own method, while every failure
 * goes through onConnectionError, with no request kind attached.
 */
package com.ea.eadp.pushnotification.listeners;

/**
 * Hears the push server's answers: the HTTP status code and the response body, or for an error
 * the status code (0 without a response) and a message.
 */
public interface IPushListener
{
    void onGetInAppSuccess(int responseCode, String message);

    void onConnectionError(int errorCode, String message);

    void onRegistrationSuccess(int responseCode, String message);

    void onTrackingSuccess(int responseCode, String message);
}
