/* Stand-in for the Anzu native-ad SDK's entry class (not served here); the SDK's ads
 * run in the native library (see stubs/native/GluAdsNativeBridge.c). */
package com.pritatra.sdk;

import android.content.Context;

public class Anzu {
    public static int a;

    public static void SetContext(Context context) {
    }
}
