/*
 * Contract of a push client whose methods all return void. Outcomes of requests therefore arrive
 * later through the IPushListener given to setPushListener. Tracking events can be sent at once or
 * kept and sent together afterwards.
 */
package com.ea.eadp.pushnotification.services;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;

/**
 * A client of the push notification server: registers this device, fetches in-app notifications
 * and tracks what happens to each push. Results go to the push listener.
 */
public interface IPushService
{
    void setPushListener(IPushListener listener);

    IPushListener getPushListener();

    /** Registers the device again with a new FCM token. */
    void updateToken(String refreshedToken);

    /** Stops the in-app polling. */
    void onStop();

    /** Starts the in-app polling again after onStop. */
    void onRestart();

    /** Gets the FCM token, then registers the device with the config. */
    void startWithConfig(PushNotificationConfig config, String clientToken);

    /**
     * Takes the user alias and client token directly rather than from a config.
     */
    void getInAppNotifications(String userAlias, String clientToken);

    void registerDevice(PushNotificationConfig config);

    /**
     * Sends at once, unlike persistTrackingEvent, which only keeps the event.
     */
    void sendTrackingEvent(String pushId, String pnType, String state);

    /** Keeps a tracking event to send with sendPendingTrackingRequests. */
    void persistTrackingEvent(String pushId, String pnType, String state);

    void sendPendingTrackingRequests();
}
