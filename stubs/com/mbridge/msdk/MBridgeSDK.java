/* Stand-in for the Mintegral SDK (not served here): the members the ads code calls, doing nothing. */
package com.mbridge.msdk;

import android.content.Context;

/**
 * Each setter drops its values, whereas Mintegral's SDK applies them to its ad requests.
 */
public class MBridgeSDK {
    public void setUserPrivateInfoType(Context context, String key, int status) {
    }

    public void setConsentStatus(Context context, int status) {
    }

    public void setDoNotTrackStatus(Context context, boolean doNotTrack) {
    }

    public void setCoppaStatus(Context context, boolean coppa) {
    }
}
