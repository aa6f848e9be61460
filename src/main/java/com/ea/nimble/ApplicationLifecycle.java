/*
 * Keeps two counters, created minus destroyed and started minus stopped, plus a suspended flag,
 * and derives the application events from them as the static hooks arrive. Three registration
 * lists serve three kinds of listener: application events, activity events (new intent, result,
 * back, focus) and per-activity lifecycle calls. The instance lives on BaseCore, and each hook
 * fetches it from there again. The counters are changed without locking, so the hooks are expected
 * to arrive one at a time, as Android's activity callbacks do on the main thread.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework's lifecycle dispatcher, fed by the activity hooks (the static onActivity...
 * methods). It hands each hook to the registered callbacks and tells the application's own
 * events: launch on the first activity's create (which starts the framework), suspend when the
 * last started activity stops, resume when an activity resumes after that, and quit when the
 * last activity is destroyed while finishing (which ends the framework).
 */
public class ApplicationLifecycle {
    /**
     * Copy-on-write: every loop walks a snapshot, so a callback may register another without
     * ConcurrentModificationException, and the new one is first called on the next event.
     */
    private final List<IApplicationLifecycle.ApplicationLifecycleCallbacks> m_applicationCallbacks =
            new CopyOnWriteArrayList<IApplicationLifecycle.ApplicationLifecycleCallbacks>();
    /**
     * Receives new intents, activity results, back presses and focus changes.
     */
    private final List<IApplicationLifecycle.ActivityEventCallbacks> m_eventCallbacks =
            new CopyOnWriteArrayList<IApplicationLifecycle.ActivityEventCallbacks>();
    /**
     * Receives the per-activity create, start, resume, pause, stop, destroy and save-state calls.
     */
    private final List<IApplicationLifecycle.ActivityLifecycleCallbacks> m_activityCallbacks =
            new CopyOnWriteArrayList<IApplicationLifecycle.ActivityLifecycleCallbacks>();

    /** Activities created and not yet destroyed. */
    private int m_activityCount = 0;
    /** Activities started and not yet stopped. */
    private int m_runningActivityCount = 0;
    /**
     * Set by a stop that backgrounds the app and cleared by the next resume, so
     * onApplicationResume fires once per suspend rather than on every resume.
     */
    private boolean m_suspended = false;

    public static ApplicationLifecycle getComponent() {
        // No static instance of its own; the one held by BaseCore is returned.
        return BaseCore.getInstance().getApplicationLifecycle();
    }

    public void registerApplicationLifecycleCallbacks(IApplicationLifecycle.ApplicationLifecycleCallbacks callbacks) {
        // Duplicates are not checked, so registering the same object twice calls it twice per
        // event.
        m_applicationCallbacks.add(callbacks);
    }

    public void registerActivityEventCallbacks(IApplicationLifecycle.ActivityEventCallbacks callbacks) {
        m_eventCallbacks.add(callbacks);
    }

    public void registerActivityLifecycleCallbacks(IApplicationLifecycle.ActivityLifecycleCallbacks callbacks) {
        m_activityCallbacks.add(callbacks);
    }

    boolean isRunning() {
        return m_activityCount > 0;
    }

    boolean isActive() {
        return m_runningActivityCount > 0;
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        // Set before anything else, so the core start and every callback can already read the new
        // activity.
        ApplicationEnvironmentImpl.setCurrentActivity(activity);
        BaseCore core = BaseCore.getInstance();
        ApplicationLifecycle lifecycle = core.getApplicationLifecycle();
        lifecycle.m_activityCount++;
        // Decided by whether BaseCore has started, not by the count, so a second activity created
        // while the core runs is no launch.
        boolean launch = !core.isStarted();
        if (launch) {
            // The core is started with the application context, before any callback runs, so
            // listeners find the framework started.
            core.start(activity.getApplicationContext());
        }
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : lifecycle.m_activityCallbacks) {
            callbacks.onActivityCreated(activity, savedInstanceState);
        }
        // Launch listeners hear about it after the activity callbacks for the same create, and
        // receive the launching activity's intent.
        if (launch) {
            for (IApplicationLifecycle.ApplicationLifecycleCallbacks callbacks : lifecycle.m_applicationCallbacks) {
                callbacks.onApplicationLaunch(activity.getIntent());
            }
        }
    }

    public static void onActivityStart(Activity activity) {
        ApplicationLifecycle lifecycle = getComponent();
        // Counted before the callbacks. A start after a suspend does not resume by itself; the
        // resume hook does that.
        lifecycle.m_runningActivityCount++;
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : lifecycle.m_activityCallbacks) {
            callbacks.onActivityStarted(activity);
        }
    }

    public static void onActivityRestart(Activity activity) {
        // Nothing to tell: the start that follows does.
    }

    public static void onActivityResume(Activity activity) {
        // The resumed activity becomes current, so after moving between activities the one in
        // front is the one returned.
        ApplicationEnvironmentImpl.setCurrentActivity(activity);
        BaseCore core = BaseCore.getInstance();
        ApplicationLifecycle lifecycle = core.getApplicationLifecycle();
        // Only the first resume after a suspend resumes anything: stopping the last activity and
        // then resuming any activity gives exactly one onApplicationResume.
        if (lifecycle.m_suspended) {
            lifecycle.m_suspended = false;
            // The core resumes before the listeners are told, the reverse of onActivityStop, where
            // the listeners hear the suspend before the core suspends.
            core.resume();
            for (IApplicationLifecycle.ApplicationLifecycleCallbacks callbacks : lifecycle.m_applicationCallbacks) {
                callbacks.onApplicationResume();
            }
        }
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : lifecycle.m_activityCallbacks) {
            callbacks.onActivityResumed(activity);
        }
    }

    public static void onActivityPause(Activity activity) {
        // Pause changes no counter or flag; suspending waits for the stop.
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : getComponent().m_activityCallbacks) {
            callbacks.onActivityPaused(activity);
        }
    }

    public static void onActivityStop(Activity activity) {
        BaseCore core = BaseCore.getInstance();
        ApplicationLifecycle lifecycle = core.getApplicationLifecycle();
        // Example: one started activity gives a count of 1. Pressing home stops it at 0, and since
        // it is neither changing configuration nor finishing, the app suspends. On a rotation the
        // count also reaches 0, but the new instance's start raises it back to 1.
        lifecycle.m_runningActivityCount--;
        // A stop for a configuration change is followed by the new activity's start, and a
        // finishing last activity quits on destroy: neither suspends.
        if (lifecycle.m_runningActivityCount == 0 && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            // The flag is set before the listeners run, and the core suspends only after they have
            // all returned.
            lifecycle.m_suspended = true;
            for (IApplicationLifecycle.ApplicationLifecycleCallbacks callbacks : lifecycle.m_applicationCallbacks) {
                callbacks.onApplicationSuspend();
            }
            core.suspend();
        }
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : lifecycle.m_activityCallbacks) {
            callbacks.onActivityStopped(activity);
        }
    }

    public static void onActivityDestroy(Activity activity) {
        ApplicationLifecycle lifecycle = getComponent();
        // Decremented before the callbacks, so isRunning is already false while they handle the
        // last destroy.
        lifecycle.m_activityCount--;
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : lifecycle.m_activityCallbacks) {
            callbacks.onActivityDestroyed(activity);
        }
        // Cleared only while this activity is still current; if a newer activity has resumed
        // before this destroy, that one stays current.
        if (ApplicationEnvironmentImpl.getCurrentActivity() == activity) {
            ApplicationEnvironmentImpl.setCurrentActivity(null);
        }
        // Needs both no activity left and a finishing one. A last activity destroyed for a
        // configuration change does not quit, and the recreated one does not launch because the
        // core is still started. With two activities, finishing the first leaves a count of 1 and
        // nothing quits.
        if (lifecycle.m_activityCount == 0 && activity.isFinishing()) {
            for (IApplicationLifecycle.ApplicationLifecycleCallbacks callbacks : lifecycle.m_applicationCallbacks) {
                callbacks.onApplicationQuit();
            }
            // Listeners hear the quit while the core still exists; the core is destroyed last.
            BaseCore.destroy();
        }
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {
        // The hook takes the Bundle first and the activity second, while the callbacks take them
        // the other way round; onNewIntent and onActivityResult swap their arguments in the same
        // way.
        for (IApplicationLifecycle.ActivityLifecycleCallbacks callbacks : getComponent().m_activityCallbacks) {
            callbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    public static Object onActivityRetainNonConfigurationInstance() {
        // The framework keeps nothing across a configuration change.
        return null;
    }

    public static void onNewIntent(Intent intent, Activity activity) {
        // The callbacks get a copy that they may keep: the EADP lifecycle, told after this, takes
        // the push marker and social-sharing data off the activity's intent.
        Intent newIntent = new Intent(intent);
        // Every event callback gets the same copy, so a change made by one is seen by those after
        // it.
        for (IApplicationLifecycle.ActivityEventCallbacks callbacks : getComponent().m_eventCallbacks) {
            callbacks.onNewIntent(activity, newIntent);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // data is passed on as given and is null when the finished activity returned no result
        // data.
        for (IApplicationLifecycle.ActivityEventCallbacks callbacks : getComponent().m_eventCallbacks) {
            callbacks.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void onBackPressed() {
        // The hook has no activity argument, so listeners cannot tell which activity received the
        // press.
        for (IApplicationLifecycle.ActivityEventCallbacks callbacks : getComponent().m_eventCallbacks) {
            callbacks.onBackPressed();
        }
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {
        for (IApplicationLifecycle.ActivityEventCallbacks callbacks : getComponent().m_eventCallbacks) {
            // The activity argument is not passed on; listeners get only the focus state.
            callbacks.onWindowFocusChanged(hasFocus);
        }
    }
}
