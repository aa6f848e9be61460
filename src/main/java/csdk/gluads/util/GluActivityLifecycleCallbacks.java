/*
 * Turns per-activity callbacks into app-wide paused and resumed notices, passed to an action
 * together with the activity involved. The constructor registers the object with the Application
 * and destroy unregisters it. In between, a weak set of started activities and a background flag
 * decide when each notice fires. Only the started, resumed and stopped callbacks do any work.
 */
package csdk.gluads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Application-level resume and pause from the activities' callbacks: "onApplicationPaused" when the
 * last started activity stops, "onApplicationResumed" when an activity resumes after that. It is
 * made while the app runs in front, so activities started before it count when they stop.
 */
public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Application mApplication;
    private final IAction2<String, Activity> mAction;
    /**
     * Weak keys let an activity that never stops be garbage-collected rather than held here. The
     * set has no locking and relies on lifecycle callbacks arriving on the main thread.
     */
    private final Set<Activity> mStarted = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Starts false, so the first resume after construction sends nothing; only a pause arms the
     * next resume.
     */
    private boolean mInBackground;

    public GluActivityLifecycleCallbacks(Context context, IAction2<String, Activity> action) {
        // Casts the application context, so the constructor throws if that context is not an
        // Application.
        mApplication = (Application) context.getApplicationContext();
        mAction = action;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public void destroy() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // For example, A stops, the set empties and paused fires with A; B then resumes, resumed
        // fires with B, and the flag clears.
        if (mInBackground) {
            mInBackground = false;
            mAction.apply("onApplicationResumed", activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removing an activity that started before this object existed changes nothing, but the
        // empty check below still passes, so a paused notice fires when that activity stops.
        mStarted.remove(activity);
        // The flag keeps a second stop, arriving while the set is already empty, from firing
        // paused twice.
        if (mStarted.isEmpty() && !mInBackground) {
            mInBackground = true;
            mAction.apply("onApplicationPaused", activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
