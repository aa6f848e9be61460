/* Stand-in for the ironSource (LevelPlay) SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    /**
     * Checks nothing, whereas the SDK's helper logs each adapter's integration status.
     */
    public static void validateIntegration(Activity activity) {
    }
}
