package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play Services' GoogleApiAvailabilityLight: the stand-ins here are the Play services, always there. */
public class GoogleApiAvailabilityLight
{
    private static final GoogleApiAvailabilityLight instance = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance()
    {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        // Always SUCCESS here; Play Services reports missing, disabled or outdated services.
        return ConnectionResult.SUCCESS;
    }
}
