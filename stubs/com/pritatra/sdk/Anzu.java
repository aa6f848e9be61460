/* Stand-in for the Anzu native-ad SDK's entry class (not served here): the members the ads code calls, doing nothing. */
package com.pritatra.sdk;

import android.content.Context;

public class Anzu {
    public static int a;

    public static void SetContext(Context context) {
    }
}
