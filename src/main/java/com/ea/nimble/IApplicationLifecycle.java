package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The callbacks ApplicationLifecycle dispatches to.
 */
public interface IApplicationLifecycle {
    /** The application as a whole: launched, sent to the background, back, quit. */
    interface ApplicationLifecycleCallbacks {
        void onApplicationLaunch(Intent intent);

        void onApplicationSuspend();

        void onApplicationResume();

        void onApplicationQuit();
    }

    /** Events of the main activity beyond its lifecycle. */
    interface ActivityEventCallbacks {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onNewIntent(Activity activity, Intent intent);

        boolean onBackPressed();

        void onWindowFocusChanged(boolean hasFocus);
    }

    /** The lifecycle of each activity fed to ApplicationLifecycle. */
    interface ActivityLifecycleCallbacks {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }
}
