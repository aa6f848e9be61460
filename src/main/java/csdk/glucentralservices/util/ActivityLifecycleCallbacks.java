package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns the activities' lifecycle into application-level events: "onApplicationPaused" when the
 * last started activity stops (the app goes to the back), "onApplicationResumed" when an activity
 * resumes after that (the app comes to the front). Registered from a running app, so it starts in
 * the foreground; switching between the app's own activities reports nothing.
 */
public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
  private final Application mApplication;
  private final IAction2<String, Activity> mAction;
  private final Set<Activity> mStarted = new HashSet<>();
  private boolean mInForeground = true;

  public ActivityLifecycleCallbacks(Context context, IAction2<String, Activity> action) {
    mApplication = (Application) context.getApplicationContext();
    mAction = action;
    mApplication.registerActivityLifecycleCallbacks(this);
  }

  public void destroy() {
    mApplication.unregisterActivityLifecycleCallbacks(this);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    mStarted.add(activity);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (!mInForeground) {
      mInForeground = true;
      mAction.apply("onApplicationResumed", activity);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    mStarted.remove(activity);
    if (mStarted.isEmpty() && mInForeground) {
      mInForeground = false;
      mAction.apply("onApplicationPaused", activity);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
