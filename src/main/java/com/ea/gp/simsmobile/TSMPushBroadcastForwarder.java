/*
 * Copies a push payload's pushId into its launchURL entry before the inherited handler processes
 * the notification, so the id travels on as the launch URL; payloads without pushId pass through
 * unchanged.
 */
package com.ea.gp.simsmobile;

import android.content.Context;
import android.os.Bundle;

import com.ea.nimble.pushtng.NimblePushTNGBroadcastForwarder;

public class TSMPushBroadcastForwarder extends NimblePushTNGBroadcastForwarder {
    public static final String PUSH_ID = "pushId";
    public static final String LAUNCH_URL = "launchURL";

    @Override
    protected void handleNewPushNotification(Context context, Bundle bundle)
    {
        String pushId = bundle.getString(PUSH_ID);

        if (pushId != null)
        {
            bundle.putString(LAUNCH_URL, pushId);
        }

        super.handleNewPushNotification(context, bundle);
    }
}
