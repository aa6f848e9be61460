/*
 * Passes a context and a two-argument action straight to the ads tree's lifecycle callback class,
 * adding nothing of its own.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.content.Context;

import csdk.gluads.util.GluActivityLifecycleCallbacks;

/**
 * The ads tree's application-level resume and pause ("onApplicationResumed",
 * "onApplicationPaused"), under the name that the central services' files use.
 */
public class ActivityLifecycleCallbacks extends GluActivityLifecycleCallbacks {
  public ActivityLifecycleCallbacks(Context context, IAction2<String, Activity> action) {
    super(context, action);
  }
}
