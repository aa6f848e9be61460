package com.google.android.gms.common.api;

/** Stand-in for Play Services' Status: the code a call ended with (0 is success). */
public final class Status
{
    private final int statusCode;

    public Status(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
