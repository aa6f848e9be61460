/*
 * Groups three callback sets: application-wide transitions, the main activity's extra events, and
 * the per-activity lifecycle. The last set is the platform's
 * Application.ActivityLifecycleCallbacks under a framework name, adding no methods of its own.
 */
package com.ea.nimble;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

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

        /**
         * The only callback here that returns a value rather than nothing.
         */
        boolean onBackPressed();

        void onWindowFocusChanged(boolean hasFocus);
    }

    /** The lifecycle of each activity fed to ApplicationLifecycle. */
    interface ActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
    }
}
