package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app: initializeApp(context, options) sets up the default app, l() (the shortened name the
 * app calls) answers it (null before), getName() its name. Nothing is contacted, so the context and options go unused.
 */
public final class FirebaseApp
{
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options)
    {
        // Repeat calls return the same app; Firebase throws IllegalStateException instead.
        if (defaultApp == null)
            defaultApp = new FirebaseApp();
        return defaultApp;
    }

    public static synchronized FirebaseApp l()
    {
        return defaultApp;
    }

    public String getName()
    {
        return "[DEFAULT]";
    }
}
