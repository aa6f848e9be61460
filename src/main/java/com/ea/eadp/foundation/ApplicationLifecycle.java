/*
 * Wraps one ApplicationLifecycleImpl behind a lazily created process-wide instance and forwards
 * initialization, new intents and activity results to it unchanged. Callers fetch the wrapper
 * through getInstance and pass each event on as their activity receives it. Any ordering or
 * filtering of those events is decided by the impl, not here.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The application lifecycle as seen by native code: the public face of ApplicationLifecycleImpl,
 * one per process.
 */
public class ApplicationLifecycle {
    /** Gets every activity event that the lifecycle sees, including new intents and results. */
    public interface ActivityEventObserver extends Application.ActivityLifecycleCallbacks {
        /**
         * Application.ActivityLifecycleCallbacks has no method for these two events, so the
         * interface adds them.
         */
        void onNewIntent(Activity activity, Intent intent);

        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    private static ApplicationLifecycle s_instance = null;

    /**
     * Created with the wrapper, so there is exactly one impl for each wrapper, and therefore one
     * per process.
     */
    private final ApplicationLifecycleImpl m_impl = new ApplicationLifecycleImpl();

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance, each with its own impl.
     */
    public static synchronized ApplicationLifecycle getInstance() {
        if (s_instance == null) {
            s_instance = new ApplicationLifecycle();
        }
        return s_instance;
    }

    /** Starts tracking with the launch activity; only the first call counts. */
    public void initialize(Activity launchActivity, Bundle savedInstanceState) {
        m_impl.initialize(launchActivity, savedInstanceState);
    }

    public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        m_impl.notifyActivityOnNewIntent(activity, intent);
    }

    public void notifyActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        m_impl.notifyActivityResult(activity, requestCode, resultCode, data);
    }
}
