/* Stand-in for Facebook Audience Network's ad settings (not served here): the data processing options, logged under "AdSettings". */
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
        // Only logged in this stub; Audience Network applies these options to its requests.
        Log.i("AdSettings", "setDataProcessingOptions(" + Arrays.toString(options) + ")");
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.i("AdSettings", "setDataProcessingOptions(" + Arrays.toString(options) + ", " + country + ", " + state + ")");
    }
}
