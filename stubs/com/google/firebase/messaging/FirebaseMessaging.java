package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Messaging's FirebaseMessaging (not part of this project): getInstance() is the instance,
 * getToken() the task of this install's registration token. No FCM server exists here: the token is a random one
 * made on first request and kept for the process.
 */
public class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance()
    {
        return instance;
    }

    public synchronized Task<String> getToken()
    {
        if (token == null)
            token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }
}
