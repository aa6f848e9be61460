package com.google.android.gms.appset;

import android.content.Context;

/** Stand-in for Play Services' App Set API: the client of this app's app set ID. */
public final class AppSet
{
    public static AppSetIdClient getClient(Context context)
    {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
