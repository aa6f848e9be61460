/*
 * Tracks foreground state in one static flag shared by every instance. Any activity's resume sets
 * it, any pause clears it, and the other callbacks do nothing.
 */
package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps whether an activity of the application is in the foreground: from its resume to its pause.
 */
public class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Static, so all registered instances write the same flag, and it stays false until the first
     * resume. While the app switches between two of its activities, it reads false from the old
     * one's pause until the new one's resume.
     */
    public static boolean inForeground = false;

    @Override
    public void onActivityResumed(Activity activity)
    {
        inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        inForeground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
