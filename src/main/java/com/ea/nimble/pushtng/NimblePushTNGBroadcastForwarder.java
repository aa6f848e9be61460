/*
 * Push forwarder subclass that gives the base class a new HttpService on each request and tags the
 * extras before the base class handles a new push.
 */
package com.ea.nimble.pushtng;

import android.content.Context;
import android.os.Bundle;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.forwarding.PushBroadcastForwarder;

/**
 * The push forwarder of the framework: tracks with the app's HttpService and marks the tap's
 * intent as coming from a push notification, as the launch parsers expect.
 */
public class NimblePushTNGBroadcastForwarder extends PushBroadcastForwarder
{
    @Override
    protected HttpService getHttpService()
    {
        return new HttpService();
    }

    @Override
    protected void handleNewPushNotification(Context context, Bundle extras)
    {
        // The flag is put into the same Bundle before super runs, so whatever the base class
        // builds from it carries PushNotification set to "true".
        extras.putString("PushNotification", "true");
        super.handleNewPushNotification(context, extras);
    }
}
