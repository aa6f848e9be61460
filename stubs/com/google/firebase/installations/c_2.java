package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations, under the shortened names the app calls: p() is the shared instance,
 * getId() answers this installation's id, made once on first use (kept for the life of the process only).
 */
public class c_2
{
    private static c_2 instance;

    private String id;

    public static synchronized c_2 p()
    {
        if (instance == null)
            instance = new c_2();
        return instance;
    }

    public synchronized Task<String> getId()
    {
        if (id == null)
            id = UUID.randomUUID().toString().replace("-", "");
        return Tasks.forResult(id);
    }
}
