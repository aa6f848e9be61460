/*
 * Holds the application context, which package code sets, and the current activity in a static
 * field written by the lifecycle dispatcher. The running and active queries read the dispatcher's
 * counters through BaseCore each time they are called.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Context;

/**
 * The application environment. Running and active state come from the lifecycle dispatcher: the
 * main application runs while one of its activities exists, and is active while one is started.
 */
public class ApplicationEnvironmentImpl implements IApplicationEnvironment {
    /**
     * Volatile so that other threads see the latest write. It is null before the first create and
     * after the current activity is destroyed.
     */
    private static volatile Activity s_currentActivity = null;

    /**
     * Null until the package-private setter is called.
     */
    private Context m_applicationContext = null;

    void setApplicationContext(Context applicationContext) {
        m_applicationContext = applicationContext;
    }

    @Override
    public Context getApplicationContext() {
        return m_applicationContext;
    }

    public static boolean isMainApplicationRunning() {
        // True while creates outnumber destroys; for example two creates and one destroy still
        // count as running.
        return ApplicationLifecycle.getComponent().isRunning();
    }

    public static boolean isMainApplicationActive() {
        // True while starts outnumber stops; after the last stop it is false even though the
        // activity still exists.
        return ApplicationLifecycle.getComponent().isActive();
    }

    public static Activity getCurrentActivity() {
        return s_currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        s_currentActivity = activity;
    }
}
