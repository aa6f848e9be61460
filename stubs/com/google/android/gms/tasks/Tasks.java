package com.google.android.gms.tasks;

/** Stand-in for Play Services' Tasks: makes finished tasks for the other stand-ins. */
public final class Tasks
{
    public static <T> Task<T> forResult(T result)
    {
        return new Task<T>(result, null);
    }

    public static <T> Task<T> forException(Exception exception)
    {
        return new Task<T>(null, exception);
    }
}
