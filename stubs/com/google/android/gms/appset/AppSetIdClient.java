package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Play Services' app set ID client. With no Play Services here the app is its own app set: the ID is
 * made once and kept in the app's private preferences, so it lasts until the app's data is cleared.
 */
public class AppSetIdClient
{
    private final Context context;

    AppSetIdClient(Context context)
    {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo()
    {
        synchronized (AppSetIdClient.class) {
            // The ID is kept per app in this stub, while Play Services can share one ID among a
            // developer's apps.
            SharedPreferences prefs = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            return Tasks.forResult(new AppSetIdInfo(id));
        }
    }
}
