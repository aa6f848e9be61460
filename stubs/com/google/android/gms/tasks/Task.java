package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play Services' Task: an already finished operation, with its result or its exception. Each
 * listener added is called on the main looper.
 */
public class Task<T>
{
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    public T getResult()
    {
        // A failed task throws IllegalStateException here; Play Services throws
        // RuntimeExecutionException.
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException()
    {
        return exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
    {
        // The activity is ignored; Play Services removes the listener when that activity stops.
        return addOnCompleteListener(listener);
    }
}
