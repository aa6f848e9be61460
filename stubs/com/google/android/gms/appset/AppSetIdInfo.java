package com.google.android.gms.appset;

/** Stand-in for Play Services' AppSetIdInfo: the app set ID. */
public class AppSetIdInfo
{
    private final String id;

    AppSetIdInfo(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
