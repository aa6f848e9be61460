/*
 * Bridges Android application and activity lifecycle events to native code. Once setup registers
 * this object, it turns launch, resume and new-intent events into a string map that describes how
 * the app was opened, and passes that map to native methods. A new intent is held in m_newIntent
 * until the next activity resume or application resume reads it and clears it.
 * parseIntentInformation checks the new intent before the launch intent. It reports either a URL
 * launch, with an optional key, or a push-notification launch that carries all of its extras.
 */
package com.ea.nimble.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.IApplicationLifecycle;
import com.ea.nimble.Log;
import com.ea.nimble.SynergyEnvironment;

import java.util.HashMap;
import java.util.Map;

public class NimbleCppApplicationLifeCycle extends Component implements IApplicationLifecycle.ApplicationLifecycleCallbacks,
        IApplicationLifecycle.ActivityEventCallbacks, IApplicationLifecycle.ActivityLifecycleCallbacks {
    public static final String COMPONENT_ID = "com.ea.nimble.bridge.NimbleCppApplicationLifeCycle";
    private static void initialize() {
        Base.registerComponent(new NimbleCppApplicationLifeCycle(), NimbleCppApplicationLifeCycle.COMPONENT_ID);
    }

    private Intent m_newIntent = null;

    @Override
    public void setup() {
        // All three callback kinds are registered; without these calls none of the overrides below
        // would receive events.
        ApplicationLifecycle.getComponent().registerApplicationLifecycleCallbacks(this);
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);
        ApplicationLifecycle.getComponent().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    //<editor-fold desc="ActivityEventCallbacks">
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // The intent is only stored here and parsed on the next resume. A second intent that
        // arrives before then replaces this one.
        m_newIntent = intent;
    }
    //</editor-fold>

    //<editor-fold desc="ActivityLifecycleCallbacks">
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Null is passed as the launch intent, so only the new intent is parsed. Clearing it
        // afterwards keeps the same intent from being reported twice, including by
        // onApplicationResume.
        if(m_newIntent != null) {
            Map<String, String> launchInfo = parseIntentInformation(null, m_newIntent);
            onUpdateLaunchMethod(launchInfo);
            m_newIntent = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    //</editor-fold>

    //<editor-fold desc="ApplicationLifecycleCallbacks">
    @Override
    public void onApplicationLaunch(Intent intent) {
        Map<String, String> launchInfo = parseIntentInformation(intent, null);
        onApplicationLaunch(launchInfo);
    }

    @Override
    public void onApplicationResume() {
        // The current activity's original intent is combined with any pending new intent, and the
        // new intent wins when it has data or a PushNotification extra. Because m_newIntent is
        // cleared here, an onActivityResumed that follows finds nothing to report.
        Map<String, String> launchInfo = parseIntentInformation(ApplicationEnvironment.getCurrentActivity().getIntent(), m_newIntent);
        onApplicationResume(launchInfo);
        m_newIntent = null;
    }
    //</editor-fold>

    private Map<String, String> parseIntentInformation(Intent launchIntent, Intent newIntent) {
        // For example, a new intent with data and a key extra yields mode=url, url=its data string
        // and key=that extra, and the launch intent is ignored. If neither intent has data or a
        // PushNotification extra, the map comes back empty.
        Map<String, String> launchInfo = new HashMap<String, String>();
        // Data is checked before the PushNotification extra, so an intent that has both is
        // reported as a URL launch.
        if (newIntent != null) {
            if (newIntent.getData() != null) {
                launchInfo.put("mode", "url");
                launchInfo.put("url", newIntent.getDataString());
                //Populate key
                String keyStr = newIntent.getStringExtra("key");
                if(keyStr != null) {
                    launchInfo.put("key", keyStr);
                }
                return launchInfo;
            } else if (newIntent.getStringExtra("PushNotification") != null) {
                parsePushNotificationDetails(launchInfo, newIntent.getExtras());
                return launchInfo;
            }
        }

        if (launchIntent != null) {
            if (launchIntent.getData() != null) {
                launchInfo.put("mode", "url");
                launchInfo.put("url", launchIntent.getDataString());
                //Populate key
                String keyStr = launchIntent.getStringExtra("key");
                if(keyStr != null) {
                    launchInfo.put("key", keyStr);
                }
            } else if (launchIntent.getStringExtra("PushNotification") != null) {
                parsePushNotificationDetails(launchInfo, launchIntent.getExtras());
            }
        }

        return launchInfo;
    }

    private void parsePushNotificationDetails(Map<String, String> launchInfo, Bundle extra) {
        launchInfo.put("mode", "pn");
        // The mode is set to pn even when there are no extras, so a push launch is still
        // identified as one.
        if(extra == null || extra.isEmpty()) {
            return;
        }

        for (String key : extra.keySet())
        {
            // Each extra is read on its own, so a key that throws is logged and skipped without
            // losing the rest. Values are stored through toString, and an extra named mode would
            // overwrite the pn set above.
            try {
                Object value = extra.get(key);
                if(value != null) {
                    launchInfo.put(key, value.toString());
                } else {
                    Log.Helper.LOGW(this, "parsePushNotificationDetails(): Found null value for key: " + key);
                }
            } catch (Exception ex) {
                Log.Helper.LOGE(this, "parsePushNotificationDetails(): Unable to acquire value for key ["+key+"] with error: "+ex.toString());
            }
        }

        // The device id is added only when the extras include pushId or pnType.
        if(launchInfo.containsKey("pushId") || launchInfo.containsKey("pnType")) {
            launchInfo.put("deviceId", SynergyEnvironment.getComponent().getEADeviceId());
        }

    }
    public native void onApplicationQuit();
    public native void onApplicationSuspend();
    /**
     * The map-taking native methods receive the maps built by parseIntentInformation.
     */
    public native void onApplicationLaunch(Map<String, String> launchInfo);
    public native void onApplicationResume(Map<String, String> launchInfo);
    public native void onUpdateLaunchMethod(Map<String, String> launchInfo);
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
