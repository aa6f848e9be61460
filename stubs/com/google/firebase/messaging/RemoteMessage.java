package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Firebase Messaging's RemoteMessage (not part of this project): a received message, its data as a
 * Bundle. e() is the shortened name the app calls for the message as an Intent with the data as extras.
 */
public final class RemoteMessage
{
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = new Bundle(bundle);
    }

    public Intent e()
    {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(bundle);
    }
}
