package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (not part of this project). Callers pass
 * a freshly opened connection and cast the result back to its type; no traffic is measured, so the connection
 * given is the one returned.
 */
public class FirebasePerfUrlConnection
{
    public static Object instrument(Object connection)
    {
        return connection;
    }
}
