package com.ea.eadp.pushnotification.forwarding;

import android.content.ComponentName;
import android.content.Intent;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.pushtng.PushNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Default implementation of the FCM message receiver.  Handles receiving the RemoteMessage and
 * creating the intent for processing.  Forwards that intent object to the JobIntentService that
 * processes the intent as needed.
 */
public class FCMMessageReceiver extends FirebaseMessagingService
{
    /**
     * Gets the class name of the service that processes the received messages.
     * <p>
     * Subclasses can override this method to provide their own FCMMessageService subclass.
     * </p>
     *
     * @return the intent service class name
     */
    protected String getIntentServiceName()
    {
        return FCMMessageService.class.getName();
    }

    /**
     * Final, so subclasses change the target only through getIntentServiceName.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Convert FCM message to a push notification Intent.
        ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), getIntentServiceName());
        // The intent built from the message carries the payload as extras. Its component is
        // replaced so that it targets the service chosen by getIntentServiceName in this app's
        // package.
        Intent intent = remoteMessage.e();
        intent.setComponent(componentName);
        FCMMessageService.enqueueWork(getApplicationContext(), getIntentServiceName(), intent);
    }

    @Override
    public final void onNewToken(String s)
    {
        // When the main application is not active, the new token is not passed on here.
        if (ApplicationEnvironment.isMainApplicationActive())
        {
            PushNotification.getComponent().updateToken(s);
        }
    }
}
