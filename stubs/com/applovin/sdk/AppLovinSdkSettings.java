/* Stand-in for the AppLovin MAX SDK (not served here): the settings it is given, extra parameters logged under "AppLovinSdk". */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }

    /**
     * Ignored in this stub, while AppLovin turns on its verbose logs.
     */
    public void setVerboseLogging(boolean enabled) {
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
    }

    public void setExtraParameter(String key, String value) {
        Log.i("AppLovinSdk", "setExtraParameter(" + key + ", " + value + ")");
    }
}
