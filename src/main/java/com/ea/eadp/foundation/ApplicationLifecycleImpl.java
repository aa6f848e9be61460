package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle.ActivityEventObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the application lifecycle state from the activity lifecycle callbacks.
 */
class ApplicationLifecycleImpl implements Application.ActivityLifecycleCallbacks {

    /**
     * The possible lifecycle states of the application.
     */
    private enum State {
        /**
         * Normal flow: INIT, LAUNCH on initialize, PAUSE on start, RUN on resume, PAUSE on pause,
         * SUSPEND on the last stop, RESUME on the next start, then RUN. CONFIG_CHANGE lasts from a
         * configuration-change stop until the recreated activity's create, which moves to PAUSE.
         */
        INIT,
        LAUNCH,
        RESUME,
        RUN,
        PAUSE,
        SUSPEND,
        QUIT,
        CONFIG_CHANGE
    }

    /**
     * Flag to enable/disable the debug log of the implementation.
     */
    private final boolean kEnableLifecycleDebugLog = false;

    // Tags for different types of event attributes.
    public static final String ATTR_FOR_LAUNCH = "AppLaunch.";
    public static final String ATTR_FOR_RESUME = "AppResume.";

    /**
     * The application context, given by first launched activity.
     */
    private Context m_appContext = null;

    /**
     * The current activity, set on resume and cleared when it is destroyed.
     */
    private Activity m_currentActivity = null;

    /**
     * Current activity lifecycle state.
     */
    private State m_state = State.INIT;

    /**
     * Registered activity event listeners for activity state changes.
     */
    private ArrayList<ActivityEventObserver> m_observers = new ArrayList<ActivityEventObserver>();

    /**
     * Events attributes sent up together with the life cycle events.
     */
    private Map<String, String> m_attributes = new HashMap<String, String>();

    /**
     * Count values for the number of created activities and started activities.
     */
    private int m_activityCount = 0;
    /**
     * m_activityCount follows create/destroy and m_runningActivityCount follows start/stop. Both,
     * like m_state, are changed outside the lock, so they rely on the lifecycle callbacks arriving
     * on the main thread.
     */
    private int m_runningActivityCount = 0;

    /**
     * Send out the debug log with tag EadpSdk, with format and argument list.
     */
    private void debugLog(String msgFormat, Object... args) {
        // The flag is a constant false, so debug messages are never formatted or written.
        if (kEnableLifecycleDebugLog) {
            if (args.length > 0) {
                msgFormat = String.format(msgFormat, args);
            }
            Log.d("EadpSdk", msgFormat);
        }
    }

    /**
     * Send out the error log with tag EadpSdk, with format and argument list.
     */
    private void errorLog(String msgFormat, Object... args) {
        // Formatting happens only when arguments are given, so a message without arguments is
        // logged verbatim even if it contains '%'.
        if (args.length > 0) {
            msgFormat = String.format(msgFormat, args);
        }
        Log.e("EadpSdk", msgFormat);
    }

    /**
     * Log detail information before activity lifecycle event, including event name, current state,
     * number of activities.
     */
    private void logBeforeTransition(String eventName, Activity activity) {
        debugLog("Activity %s %s", activity.getLocalClassName(), eventName);
        debugLog("State before Activity %s = %s (%d, %d)", eventName, m_state.toString(),
                m_activityCount, m_runningActivityCount);
    }

    /**
     * Log detail information after activity lifecycle transaction, including event name, current
     * state, number of activities.
     */
    private void logAfterTransition(String eventName) {
        debugLog("State after Activity %s = %s (%d, %d)", eventName, m_state.toString(),
                m_activityCount, m_runningActivityCount);
    }

    /**
     * Parse the social sharing URL and push notification data in the given intent and save them
     * into m_attributes with the given prefix.
     */
    private void updateAttributes(Intent intent, String prefix) {
        // A null intent adds nothing. Attributes are never cleared here: a key is overwritten only
        // when a later intent sets it, so values from an older intent can remain.
        if (intent != null) {
            // Handle the single social sharing URL.
            if (intent.getData() != null) {
                String url = intent.getDataString();
                // Ensure it is social sharing URL.
                if (url.startsWith("ea://socialsharing")) {
                    // Put the data as attribute.
                    m_attributes.put(prefix + "url", url);

                    // Remove the data from the intent so it is not handled again.
                    intent.removeExtra("key");
                    // Clearing the data makes a second pass over the same intent skip the URL, so
                    // it is recorded once.
                    intent.setData(null);
                }
            }

            // Handle the push notification data.
            if (intent.getStringExtra("PushNotification") != null) {
                Bundle bundle = intent.getExtras();
                // The mode is recorded even when pushId and pnType are absent or the extras bundle
                // is empty.
                m_attributes.put(prefix + "mode", "pn");
                if (bundle != null && !bundle.isEmpty()) {
                    if (bundle.containsKey("pushId")) {
                        m_attributes.put(prefix + "pushId", bundle.getString("pushId"));
                    }
                    if (bundle.containsKey("pnType")) {
                        m_attributes.put(prefix + "pnType", bundle.getString("pnType"));
                    }
                }
                // Removing the marker keeps the same push from being recorded twice; the other
                // extras stay on the intent.
                intent.removeExtra("PushNotification");
            }
        }
    }

    // Application context, get from launch activity.
    public Context getApplicationContext() {
        // Null until initialize runs; read without the lock.
        return m_appContext;
    }

    // Current app activity.
    public Activity getCurrentActivity() {
        synchronized (this) {
            return m_currentActivity;
        }
    }

    // Additional attributes to send up with application life cycle events.
    public String getEventAttribute(String key) {
        synchronized (this) {
            return m_attributes.get(key);
        }
    }

    // Initializes lifecycle tracking with the launch activity and marks app launch.
    public void initialize(Activity launchActivity, Bundle savedInstanceState) {
        debugLog("Initialize with launchActivity %s", launchActivity.getLocalClassName());
        debugLog("State before Initialize = %s (%d, %d)", m_state.toString(), m_activityCount,
                m_runningActivityCount);

        // Only the the FIRST launch activity can perform initialize, otherwise, ignore.
        if (m_state != State.INIT) {
            // Later calls return before registering callbacks again, so events are never delivered
            // twice.
            debugLog("Ignore any following intialize call.");
            return;
        }

        // Update internal state with current given launch activity.
        m_state = State.LAUNCH;
        m_currentActivity = launchActivity;
        m_appContext = launchActivity.getApplicationContext();

        // Register ourself as the application instance to start receive events.
        launchActivity.getApplication().registerActivityLifecycleCallbacks(this);

        // Update activity count.
        m_activityCount = 1;
        // Callbacks were registered only just now, so this activity's own create has already
        // passed. The count therefore starts at 1, and observers get its create by hand below. Its
        // start still arrives through onActivityStarted, moving LAUNCH to PAUSE.
        m_runningActivityCount = 0;

        // Handle application launch.
        synchronized (this) {
            // Update the attribute with the intent to launch the application.
            updateAttributes(launchActivity.getIntent(), ATTR_FOR_LAUNCH);

            // Notify native code that application is launching.
            onApplicationLaunch(m_appContext);

            // Notify all observers that this activity is created.
            for (ActivityEventObserver observer : m_observers) {
                // Observers registered before initialize get the launch activity's create here,
                // because the framework callback for it fired before registration.
                observer.onActivityCreated(launchActivity, savedInstanceState);
            }
        }

        debugLog("State after Initialize = %s (%d, %d)", m_state.toString(), m_activityCount,
                m_runningActivityCount);
    }

    // Handles parsing and saving a newly received intent.
    public void notifyActivityOnNewIntent(Activity activity, Intent intent) {
        synchronized (this) {
            // Update the attribute with the activated intent.
            updateAttributes(intent, ATTR_FOR_RESUME);

            for (ActivityEventObserver observer : m_observers) {
                observer.onNewIntent(activity, intent);
            }
        }
    }

    // Passes an activity result on to the registered observers.
    public void notifyActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        synchronized (this) {
            // Bypass this call to all registered observers.
            for (ActivityEventObserver observer : m_observers) {
                observer
                        .onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    // Called as soon as activity created with app and activity states check, for possible
    // activity transactions and new instance to replace.
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logBeforeTransition("Created", activity);

        // Activity count increase.
        m_activityCount++;

        // Update current activity, remaining as the first created activity if exist.
        synchronized (this) {
            // The first activity stays current until it is destroyed or another one resumes; a
            // later create does not replace it.
            if (m_currentActivity == null) {
                m_currentActivity = activity;
            }
        }

        // Event handling state checking.
        if (m_state == State.PAUSE) {
            // Activity is created from PAUSE state, internal activity switch.
            debugLog("Activity created from PAUSE, internal activity switch");
        } else if (m_state == State.SUSPEND) {
            // Activity is created from application SUSPEND, treated as app resume.
            debugLog("Activity created from SUSPEND, external activity switch, app restarted" +
                    " with new activity.");
            // Returning from suspend. Native resume is sent only when an activity resumes from
            // RESUME.
            m_state = State.RESUME;
            if (m_runningActivityCount != 0) {
                errorLog("Have %d running activity for activity created from app suspend.",
                        m_runningActivityCount);
                // The count should be zero after a suspend. Resetting keeps the next start from
                // counting above one.
                m_runningActivityCount = 0;
            }
        } else if (m_state == State.QUIT) {
            // Activity is created after QUIT, the previous QUIT is treated as an external
            // activity switch.
            debugLog("Activity created from QUIT, false quit happened, try to continue" +
                    " as external activity switch.");
            // onApplicationQuit has already been sent. The following resume sends
            // onApplicationResume without a new launch.
            m_state = State.RESUME;
            if (m_runningActivityCount != 0) {
                errorLog("Have %d running activity for activity created from false app quit.",
                        m_runningActivityCount);
                m_runningActivityCount = 0;
            }
        } else if (m_state == State.CONFIG_CHANGE) {
            // Activity is recreated after a configuration change, treated as internal
            // activity switch.
            debugLog("Activity created from CONFIG_CHANGE, activity is destroyed and recreated," +
                    " treat it as internal activity switch.");
            // PAUSE rather than RESUME, so the recreated activity's resume counts as an internal
            // switch and sends no native resume.
            m_state = State.PAUSE;
            if (m_runningActivityCount != 0) {
                errorLog("Have %d running activity for activity created from configuration" +
                        " change.", m_runningActivityCount);
                m_runningActivityCount = 0;
            }
        } else {
            // Impossible state, ignore and continue.
            errorLog("Activity created on invalid state %s, shouldn't happen.",
                    m_state.toString());
        }

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityCreated(activity, savedInstanceState);
            }
        }

        logAfterTransition("Created");
    }

    // Called as soon as activity destroyed with app and activity states check, for possible
    // activity transactions and old instance to cleanup.
    @Override
    public void onActivityDestroyed(Activity activity) {
        logBeforeTransition("Destroyed", activity);

        // Activity count decrease.
        --m_activityCount;

        // Event handling state finishing/closing.
        if (m_state != State.CONFIG_CHANGE) {
            // Reached only outside CONFIG_CHANGE, so destroying the last activity during a
            // configuration change neither quits nor suspends.
            if (m_activityCount == 0) {
                // The last activity is expected to be destroyed in SUSPEND state.
                if (m_state != State.SUSPEND) {
                    errorLog("Activity destroyed on unexpected state %s, shouldn't happen.",
                            m_state.toString());
                }

                // Only a finishing last activity sends onApplicationQuit. Otherwise the state
                // returns to SUSPEND, which a later create turns into RESUME.
                if (activity.isFinishing()) {
                    debugLog("Activity destroyed for quitting as no activity " +
                            "left.");
                    m_state = State.QUIT;
                    onApplicationQuit();
                } else {
                    debugLog("Activity destroyed for recreating, zero activity " +
                            "temporarily.");
                    // Restore suspend state.
                    m_state = State.SUSPEND;
                }
            } else {
                if (m_state == State.RUN) {
                    debugLog("Activity destroyed after dismissed.");
                } else {
                    // In other states, it is ignored.
                    debugLog("Activity destroyed on invalid state %s, still ignore.",
                            m_state.toString());
                }
            }
        }

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityDestroyed(activity);
            }

            // If the destroyed activity is the current activity, clean it.
            if (m_currentActivity == activity) {
                // Compared by identity; destroying a non-current activity keeps the current one.
                m_currentActivity = null;
            }
        }

        logAfterTransition("Destroyed");
    }

    // Called as soon as activity paused with app and activity states check, for possible
    // activity transactions and mark paused.
    @Override
    public void onActivityPaused(Activity activity) {
        // Pause always leaves m_state at PAUSE, even from an unexpected state, so the next resume
        // counts as an internal switch.
        logBeforeTransition("Paused", activity);

        // Ensure the current activity is the paused activity.
        if (m_currentActivity != activity) {
            errorLog("Activity paused on non-current activity %s while current activity" +
                    " is %s.", activity.getLocalClassName(), m_currentActivity.getLocalClassName());
        }

        // Event handling state checking.
        if (m_state == State.RUN) {
            // Previous state is running, mark it as PAUSE.
            debugLog("Activity paused.");
        } else {
            // Ignore other states and continue.
            errorLog("Activity paused on invalid state %s, shouldn't happen.",
                    m_state.toString());
        }

        // Update state.
        m_state = State.PAUSE;

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityPaused(activity);
            }
        }

        logAfterTransition("Paused");
    }

    // Called as soon as activity resumed with app and activity states check, for possible
    // activity transactions and mark resumed.
    @Override
    public void onActivityResumed(Activity activity) {
        // Only a resume from RESUME, reached after suspend or a false quit, notifies native code.
        // Resumes from PAUSE are internal switches.
        logBeforeTransition("Resumed", activity);

        // Event handling state checking.
        if (m_state == State.RESUME) {
            // Previous state is resume, app resumed, normal case.
            debugLog("Activity resumed from RESUME, app is resumed");

            // Notify native that application is resumed already.
            onApplicationResume();
        } else if (m_state == State.PAUSE) {
            // Previous state is pause, internal activity switch.
            debugLog("Activity resumed from PAUSE, internal activity switch");
        } else {
            // Ignore other states and continue.
            errorLog("Activity resumed on invalid state %s, shouldn't happen.",
                    m_state.toString());
        }

        // Mark current state as RUN.
        m_state = State.RUN;
        // The resumed activity always becomes current, replacing whatever create or start kept.
        m_currentActivity = activity;

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityResumed(activity);
            }
        }

        logAfterTransition("Resumed");
    }

    // Called as soon as activity save instance state, passed on to the observers.
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        debugLog("Activity %s SaveInstanceState", activity.getLocalClassName());

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    // Called as soon as activity started with app and activity states check, for possible
    // activity transactions and mark running.
    @Override
    public void onActivityStarted(Activity activity) {
        // A start while in RUN is accepted silently, since another activity can start while one is
        // still running.
        logBeforeTransition("Started", activity);

        // Running activity count increase.
        ++m_runningActivityCount;

        // Update current activity, remaining as the first started activity if exist.
        synchronized (this) {
            if (m_currentActivity == null) {
                m_currentActivity = activity;
            }
        }

        // Event handling state checking.
        if (m_state == State.LAUNCH) {
            // Normal application start, app start.
            debugLog("Activity started with LAUNCH state, normal app start");
            // The launch activity's first start moves to PAUSE, so its resume is internal and no
            // native resume follows the launch.
            m_state = State.PAUSE;
        } else if (m_state == State.RESUME) {
            // Application was suspended and a new activity is started.
            debugLog("Activity started with RESUME state, external activity switch, app " +
                    "restarted with new activity.");
        } else if (m_state == State.PAUSE) {
            // Foreground activity switch from existing activity, internal activity switch.
            debugLog("Activity started with PAUSE state, internal activity switch");
        } else if (m_state == State.SUSPEND) {
            // Application comes back from SUSPEND, normal application resume.
            debugLog("Activity started from SUSPEND, external activity switch, normal app" +
                    " resume.");
            // Coming back from the background. Native resume waits for the matching activity
            // resume.
            m_state = State.RESUME;
        } else if (m_state != State.RUN) {
            // Activity running in a unexpected state, continue with warning.
            // Note state RUN indicates multiple activities are running.
            errorLog("Activity started on invalid state %s, shouldn't happen.",
                    m_state.toString());
        }

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityStarted(activity);
            }
        }

        logAfterTransition("Started");
    }

    // Called as soon as activity stopped with app and activity states check, for possible
    // activity transactions and mark suspension or exit.
    @Override
    public void onActivityStopped(Activity activity) {
        logBeforeTransition("Stopped", activity);

        // Running activity count decrease.
        --m_runningActivityCount;

        // Event handling app running state checking.
        if (activity.isChangingConfigurations()) {
            // Activity is stopped because of configuration change
            debugLog("Activity stopped for configuration change.");
            // Checked before the running count, so stopping the only activity for a configuration
            // change is not taken as a suspend.
            m_state = State.CONFIG_CHANGE;
        } else if (m_runningActivityCount == 0) {
            // With zero running activities the previous state is expected to be PAUSE.
            if (m_state != State.PAUSE) {
                // Not expected, continue.
                errorLog("Activity stopped on unexpected state %s, shouldn't happen.",
                        m_state.toString());
            }

            // Move to suspend state.
            m_state = State.SUSPEND;
            // A finishing last activity sends no suspend. Quit is sent from destroy once no
            // activity is left.
            if (!activity.isFinishing()) {
                // Notify native that application is moving to background.
                debugLog("Activity stopped and application is suspending as no more" +
                        " running activity.");
                onApplicationSuspend();
            } else {
                // The last running activity is finishing, quit is handled on destroy.
                debugLog("Activity stopped for finishing with no more running" +
                        " activity.");
            }
        } else {
            // Other activities are still running.
            if (m_state != State.RUN) {
                debugLog("Activity stopped on invalid state %s, still ignore.",
                        m_state.toString());
            }
        }

        // Bypass this call to all registered observers.
        synchronized (this) {
            for (ActivityEventObserver observer : m_observers) {
                observer.onActivityStopped(activity);
            }
        }

        logAfterTransition("Stopped");
    }

    public void registerActivityEventObserver(ApplicationLifecycle.ActivityEventObserver observer) {
        synchronized (this) {
            // Duplicates are not filtered. An observer added twice receives each event twice, and
            // one unregister removes one copy. Observers must not register or unregister from
            // inside a callback, because that changes the list while it is being iterated.
            m_observers.add(observer);
        }
    }

    // Update additional attributes to send up with application life cycle events.
    public void setEventAttribute(String key, String value) {
        synchronized (this) {
            // Keys share the namespace that updateAttributes writes, such as "AppLaunch.url", so a
            // value set here can be overwritten by a later intent.
            m_attributes.put(key, value);
        }
    }

    public void unregisterActivityEventObserver(ApplicationLifecycle
                                                        .ActivityEventObserver observer) {
        synchronized (this) {
            m_observers.remove(observer);
        }
    }

    // Native functions.
    private native void onApplicationLaunch(Context context);

    private native void onApplicationSuspend();

    private native void onApplicationResume();

    private native void onApplicationQuit();
}
