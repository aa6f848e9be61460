package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, under the shortened names the app calls: n() is the shared instance, q()
 * answers this installation's push token, made once on first use (kept for the life of the process only).
 */
public class FirebaseMessaging
{
    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging n()
    {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> q()
    {
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(token);
    }
}
