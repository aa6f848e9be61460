package com.google.android.gms.common.api;

/** Stand-in for Play Services' ApiException: a failed call, with the Status it ended with. */
public class ApiException extends Exception
{
    /**
     * Keeps the code only in the message; this stub has no getStatusCode, unlike Play Services.
     */
    public ApiException(Status status)
    {
        super("status " + status.getStatusCode());
    }
}
