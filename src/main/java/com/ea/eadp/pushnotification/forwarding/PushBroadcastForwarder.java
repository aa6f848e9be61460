/*
 * Handles the broadcast that FCMMessageService sends for a push, and may record an open and repost
 * the notification. onReceive reads the extras and uses the ensEvents flags to decide whether to
 * record a NOTIFICATION_OPENED tracking event. It then hands off to handleNewPushNotification,
 * which builds the activity intent, attaches it to the notification carried in the extras and
 * posts that notification. The tracking service is created lazily in pushManager on the first
 * tracked event. The activity opened is the deep link URL when one is present, or the package's
 * launcher activity otherwise.
 */
package com.ea.eadp.pushnotification.forwarding;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.forwarding.FCMMessageService.EnsEventFlags;
import com.ea.eadp.pushnotification.forwarding.FCMMessageService.PushIntentExtraKeys;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;

/**
 * Push notification broadcast forwarder that is invoked when a Push Notification is received and responds.
 */
public class PushBroadcastForwarder extends BroadcastReceiver {

    private static final String LOG_TAG = "PushBroadcastForwarder";
    /**
     * Created on the first tracked event and reused by later calls on this receiver instance.
     */
    private IPushService pushManager;

    /**
     * Returns null by default, so the AndroidPushService built in onReceive gets no HttpService
     * unless a subclass overrides this.
     */
    protected HttpService getHttpService() {return null;}

    /**
     * Obtains the default push notification activity.
     *
     * @return String
     */
    protected String getPushTargetActivity(Context context)
    {
        // Asks the package manager for the package's launch intent and resolves it to a concrete
        // activity class name.
        context = context.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();

        if(packageManager != null)
        {
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            if(intent != null)
            {
                ComponentName componentName = intent.resolveActivity(context.getPackageManager());
                if(componentName != null)
                {
                    return componentName.getClassName();
                }
            }
        }

        // Reached when the package manager is missing, there is no launch intent, or it resolves
        // to no activity. The empty name then makes Class.forName in handleNewPushNotification
        // throw ClassNotFoundException, so nothing is launched or posted.
        Log.Helper.LOGE(this, "PackageManager service is unable or is inaccessible.  Unable to get PushTargetActivity.");
        return "";
    }

    /**
     * Handles opening the action from the received push notification.
     *
     * @param context Context
     * @param extras the Bundle with the extras of the received intent.
     */
    protected void handleNewPushNotification(Context context, Bundle extras)
    {
        Intent targetIntent = null;
        // A deep link URL takes precedence over the launcher activity.
        String pushClickUrl = extras.getString(PushIntentExtraKeys.DEEP_LINK_URL);
        if(pushClickUrl != null)
        {
            targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushClickUrl));
            Log.Helper.LOGIS(LOG_TAG, "Push notification clicked with URL: " + pushClickUrl);
        }
        else
        {
            String targetActivity = getPushTargetActivity(context);
            Log.Helper.LOGIS(LOG_TAG, "Push notification clicked with target activity: " + targetActivity);

            try
            {
                // Get target activity class
                Class<?> targetClass = Class.forName(targetActivity);
                targetIntent = new Intent(context, targetClass);
            }
            catch (ClassNotFoundException e)
            {
                // Log exception and return
                Log.Helper.LOGES(LOG_TAG, String.format("Could not launch target activity: %s, exception: %s", targetActivity, e));
                return;
            }

        }

        // All extras are copied into the launched intent, including the push id and the
        // notification parcelable.
        targetIntent.putExtras(extras);
        // If the target activity is already in the task, it is reused and the activities above it
        // are cleared, instead of stacking a new instance.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        targetIntent.setFlags(flags);

        Notification notification;
        // From API 33 onward, the typed getParcelable overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
             notification = extras.getParcelable("notification", Notification.class);
        }
        else
        {
            notification = extras.getParcelable("notification");
        }
        String pushId = extras.getString(PushIntentExtraKeys.PUSH_ID);
        int notificationId = 0;

        // Create an unique notification id from push_id so it can be canceled or overridden when needed
        if (pushId != null) {
            // Uses the same hash-of-pushId rule as FCMMessageService. Every push without a pushId
            // gets id 0, so those pushes replace each other.
            notificationId = pushId.hashCode();
        }

        // The notification id as the request code keeps each push's PendingIntent and extras
        // apart. FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        if(notification != null)
        {
            if(contentIntent != null)
            {
                // Tapping the posted notification now opens targetIntent, and FLAG_ONE_SHOT lets
                // that happen only once.
                notification.contentIntent = contentIntent;

                //Update notification in the notification manager
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);

                    // A collapse key other than do_not_collapse (in any case) posts the
                    // notification under that tag with id 0, so a later push with the same key
                    // replaces it. Otherwise the pushId-derived id decides replacement.
                    if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse")) {
                        notificationManager.notify(collapseKey, 0, notification);
                    } else {
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    Log.Helper.LOGE(this, "Notification Manager is not available or is inaccessible.  Skipping Notification formatting.");
                }
            }
            else
            {
                Log.Helper.LOGE(this, "Unable to create PendingIntent");
            }
        }
        else
        {
            Log.Helper.LOGE(this, "Unable to create Push Notification");
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if(extras == null) {
            Log.Helper.LOGE(this, "Unable to get extras from Intent");
            return;
        }

        // Defaults to ALL_ENABLED (3) when ensEvents is absent or is not an integer.
        int ensEventFlags = EnsEventFlags.ALL_ENABLED;

        String ensEvents = extras.getString(PushIntentExtraKeys.ENS_EVENTS);

        if(ensEvents != null)
        {
            try
            {
                ensEventFlags = Integer.parseInt(ensEvents);
            }
            catch (NumberFormatException e)
            {
                Log.Helper.LOGWS(LOG_TAG, "ensEvents flag found but not parseable as integer");
            }
        }

        //track push event
        if(extras.containsKey(PushIntentExtraKeys.PUSH_ID))
        {
            // An open is tracked for 3 or above, for exactly 1, or for any negative value. For
            // example, "2" tracks only receipt (done in FCMMessageService), and "0" tracks nothing
            // here.
            if (ensEventFlags >= EnsEventFlags.ALL_ENABLED
                    || ensEventFlags == EnsEventFlags.CLICK_ENABLED
                    || ensEventFlags < 0)
            {
                if (pushManager == null)
                {
                    pushManager = new AndroidPushService(context.getApplicationContext(), getHttpService());
                }
                //send the tracking event right away or persist it for later
                if (ApplicationEnvironment.isMainApplicationRunning())
                {
                    pushManager.sendTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_OPENED");
                }
                else
                {
                    pushManager.persistTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_OPENED");
                }

            }
        }
        // The notification is handled whether or not tracking ran, but only when the extras are
        // non-null.
        handleNewPushNotification(context, extras);
    }
}
