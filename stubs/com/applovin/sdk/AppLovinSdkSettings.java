/* Stand-in for the AppLovin MAX SDK (not served here): the members the ads code calls, doing nothing. */
package com.applovin.sdk;

import android.content.Context;

import java.util.List;

public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }

    public void setVerboseLogging(boolean enabled) {
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
    }

    public void setExtraParameter(String key, String value) {
    }
}
