package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's FirebaseMessagingService (not part of this project): the service FCM hands
 * received messages and new registration tokens to. No FCM connection exists here; whoever stands for FCM calls
 * onMessageReceived and onNewToken.
 */
public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage message)
    {
    }

    public void onNewToken(String token)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding gets null here, while the Firebase service returns a binder.
        return null;
    }
}
