package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations: getInstance() is the shared instance, getId() answers this installation's
 * id, made once on first use (kept for the life of the process only).
 */
public class FirebaseInstallations
{
    private static FirebaseInstallations instance;

    private String id;

    public static synchronized FirebaseInstallations getInstance()
    {
        if (instance == null)
            instance = new FirebaseInstallations();
        return instance;
    }

    public synchronized Task<String> getId()
    {
        // The id lasts only for this process, while the Installations id is kept across launches.
        if (id == null)
            id = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(id);
    }
}
