package com.ea.eadp.pushnotification.forwarding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;
import com.ea.nimble.Utility;

import java.util.List;

/**
 * Default SDK implementation of the FCMMessageService.  Can be overridden by game developers to implement custom behavior.
 * Receives the intent from the FCMMessageReceiver and processes as needed.
 * Typically includes creating a local notifications and forwarding an intent onto the  broadcast receiver if present.
 */

public class FCMMessageService extends JobIntentService
{
    private static final String LOG_TAG = "FCMMessageService";
    /**
     * JobIntentService expects one job ID per service class. Every subclass enqueued through this
     * helper shares this value.
     */
    protected static final int JOB_ID = 5566;
    private IPushService pushManager;

    /**
     * Enqueues work to process the intent.
     *
     * @param context Context of the application package implementing this class.
     * @param className service name of the concrete implementation of FCMMessageService
     * @param work The intent describing the work to be processed.
     */
    static public void enqueueWork(Context context, String className, Intent work)
    {
        try
        {
            // The name is resolved by reflection, so it must name a loadable FCMMessageService
            // subclass. Otherwise the stack trace is printed and the message is dropped.
            enqueueWork(context, Class.forName(className), JOB_ID, work);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Helper function to handle posting the notification.
     *
     * @param context The application context.
     * @param extras  Converted Intent bundle from the Remote message.
     */
    @SuppressLint("InlinedApi")
    private void postNotification(Context context, Bundle extras)
    {
        Intent targetIntent = new Intent();
        targetIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        targetIntent.putExtras(extras);
        targetIntent.setPackage(context.getPackageName());

        ComponentName broadcastComponentName = getBroadcastForwarderComponent();

        // In the foreground no notification is posted. The payload goes straight to the forwarder,
        // and without one nothing is shown.
        if (isInForeground())
        {
            if (broadcastComponentName != null)
            {
                targetIntent.setComponent(broadcastComponentName);
                sendBroadcast(targetIntent);
            }
            else
            {
                Log.Helper.LOGW(this, "Broadcast listener for action 'com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST' was not found. Not sending broadcast");
            }
        }
        else
        {
            int notificationId = 0;
            String pushId = extras.getString(PushIntentExtraKeys.PUSH_ID);

            // 1.Create an unique notification id from push_id so it can be canceled or overridden when needed
            if (pushId != null)
            {
                // Equal pushIds give equal ids, so a repeated push replaces the earlier
                // notification. Without a pushId every push uses id 0.
                notificationId = pushId.hashCode();
            }

            // This channel is used unless the manifest meta-data sets
            // com.ea.nimble.pushtng.channel.id.
            String platformChannelId = "nimble_default";
            ApplicationInfo applicationInfo = Utility.getApplicationInfo(PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null
                    && applicationInfo.metaData.containsKey("com.ea.nimble.pushtng.channel.id"))
            {
                platformChannelId = applicationInfo.metaData.getString("com.ea.nimble.pushtng.channel.id");
            }

            // 2.Creating Notification Builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, platformChannelId);

            // 3.Create notification pending intents
            if (broadcastComponentName != null)
            {
                // 3.1.Create broadcast pending intent

                // add collapse key if it exists
                String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);
                // "do_not_collapse" is matched case-insensitively and handled as if no key were
                // present.
                if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse"))
                {
                    targetIntent.putExtra(PushIntentExtraKeys.COLLAPSE_KEY, collapseKey);
                }

                targetIntent.setComponent(broadcastComponentName);

                // put notification in intent through bundle
                customizeNotification(builder, extras);
                Notification notification = builder.build();
                // The forwarder reads this Notification back from the extras and posts it itself.
                targetIntent.putExtra("notification", notification);

                // Using the notification id as the request code keeps the PendingIntents of
                // different pushes apart. FLAG_UPDATE_CURRENT refreshes the extras when the same
                // pushId arrives again.
                PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (broadcastPendingIntent != null)
                {
                    builder.setContentIntent(broadcastPendingIntent);

                    // send() delivers the broadcast at once, so in this branch the forwarder posts
                    // the notification, not this service.
                    try
                    {
                        // 3.2.Send broadcast intent
                        broadcastPendingIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        Log.Helper.LOGE(LOG_TAG, "[CanceledException] Could not launch PendingIntent for PN " + e);
                    }
                }
                else
                {
                    Log.Helper.LOGE(LOG_TAG, "Unable to query PendingIntent");
                }
            }
            else
            {
                Log.Helper.LOGW(this, "Broadcast listener for action 'com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST' was not found. Not setting ContentIntent");

                customizeNotification(builder, extras);

                // 3.1.Post the notification directly
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                {
                    String collapseKey = extras.getString(PushIntentExtraKeys.COLLAPSE_KEY);

                    if (collapseKey != null && !collapseKey.equalsIgnoreCase("do_not_collapse"))
                    {
                        // With a collapse key, the key is the tag and the id is fixed at 0, so
                        // pushes sharing a key replace one another. For example, two pushes with
                        // key "news" leave one notification.
                        notificationManager.notify(collapseKey, 0, builder.build());
                    }
                    else
                    {
                        notificationManager.notify(notificationId, builder.build());
                    }
                }
                else
                {
                    Log.Helper.LOGE(this, "Notification Manager is not available or is inaccessible.  Skipping Notification formatting.");
                }
            }
        }
    }

    /**
     * Custom settings for notification.  Do not add action buttons or PendingIntents in this method.
     *
     * @param builder the notification builder to customize
     * @param extras  bundle from the FCM message
     */
    protected void customizeNotification(NotificationCompat.Builder builder, Bundle extras)
    {
        String alert = extras.getString(PushIntentExtraKeys.ALERT);
        String appName;

        {
            Resources resources = getApplicationContext().getResources();
            String packageName = getApplicationContext().getPackageName();
            int identifier;

            // Get App name resource
            identifier = resources.getIdentifier("app_name", "string", packageName);
            // A string resource named app_name must exist. getIdentifier returns 0 when it is
            // missing, and getString then throws outside the try block.
            appName = getApplicationContext().getResources().getString(identifier);

            try
            {
                // A drawable named pn_icon supplies the small icon. If this step fails, the log
                // reports the notification as not displayed.
                identifier = resources.getIdentifier("pn_icon", "drawable", packageName);
                builder.setSmallIcon(identifier);
            }
            catch (Exception e)
            {
                Log.Helper.LOGE(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + e);
            }
        }

        //Default features: sound, light up, and vibrate if permitted
        int defaultSettings = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        int vibratePermission = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.VIBRATE);

        // Vibration is added to the defaults only when the VIBRATE permission is granted. Lights
        // and sound are always requested.
        if (vibratePermission == PackageManager.PERMISSION_GRANTED)
        {
            defaultSettings = defaultSettings | Notification.DEFAULT_VIBRATE;
        }

        //Putting it all together
        builder
                .setContentTitle(appName)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(alert))
                .setContentText(alert)
                .setAutoCancel(true)
                .setDefaults(defaultSettings);
    }

    /**
     * Override if you want to display the notification based upon context.  Checking whether the activity is in
     * the foreground or background is handled after this override so you do not need to worry about it.
     *
     * @param extras the Intent extras bundle.
     * @return true if the notification is to display.  False otherwise.
     */
    protected boolean displayNotification(Bundle extras)
    {
        return true;
    }

    /**
     * The HttpService given to AndroidPushService. Subclasses can override this to pass their own.
     */
    protected HttpService getHttpService()
    {
        return new HttpService();
    }

    /**
     * @return return the component name of the broadcast receiver
     */
    protected ComponentName getBroadcastForwarderComponent()
    {
        Log.Helper.LOGFUNC(this);

        PackageManager packageManager = getApplicationContext().getPackageManager();

        Intent intent = new Intent("com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST");
        intent.setPackage(getApplicationContext().getPackageName());

        List<ResolveInfo> broadcastReceivers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // The ResolveInfoFlags overload exists from API 33. Older releases take the int flags
            // form.
            broadcastReceivers = packageManager.queryBroadcastReceivers(intent, PackageManager.ResolveInfoFlags.of(0));
        }
        else
        {
            broadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        }

        if (!broadcastReceivers.isEmpty())
        {
            // Only receivers in this package can match. When several declare the action, the first
            // one returned is used.
            ActivityInfo activityInfo = broadcastReceivers.get(0).activityInfo;
            return new ComponentName(activityInfo.packageName, activityInfo.name);
        }

        return null;
    }

    /**
     * Gets whether the application is active and in the foreground.
     *
     * @return true if the application is active.
     */
    protected boolean isInForeground()
    {
        // This reads a static flag kept by PushLifecycleCallbacks.
        return PushLifecycleCallbacks.inForeground;
    }

    /**
     * Shows the notification when displayNotification allows it. Then it tracks
     * NOTIFICATION_RECEIVED, but only for pushes that carry a pushId.
     */
    protected void onHandleMessage(Intent intent)
    {
        final Bundle extras = intent.getExtras();

        if (extras == null)
        {
            Log.Helper.LOGE(this, "Skipping Push Notification: Incomplete Intent.  Missing expected extras bundle.");
            return;
        }

        // dump the intent for debugging purposes
        Log.Helper.LOGIS(LOG_TAG, "Message received: " + extras);

        if (displayNotification(extras))
        {
            // Create the Notification
            postNotification(getApplicationContext(), extras);
        }

        // Without an ensEvents extra, or when its value is not an integer (for example "abc"),
        // every event is tracked.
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
            // Receipt is tracked for flags of 2 and above, or negative flags. For example, "2" and
            // "3" send it, while "1" (click only) and "0" skip it.
            if (ensEventFlags >= EnsEventFlags.RECEIVED_ENABLED
                    || ensEventFlags < 0)
            {
                if (pushManager == null)
                {
                    pushManager = new AndroidPushService(getApplicationContext(), getHttpService());
                }
                // When the main application is not running, the event is stored for later instead
                // of being sent.
                if (ApplicationEnvironment.isMainApplicationRunning())
                {
                    pushManager.sendTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_RECEIVED");
                }
                else
                {
                    pushManager.persistTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID), extras.getString(PushIntentExtraKeys.PN_TYPE), "NOTIFICATION_RECEIVED");
                }
            }
        }

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        // onHandleMessage checks the extras again, which covers calls made to it directly.
        if (intent.getExtras() == null)
        {
            Log.Helper.LOGE(this, "Skipping Push Notification: Incomplete Intent.  Missing expected extras bundle.");
            return;
        }
        onHandleMessage(intent);
    }

    public interface PushIntentExtraKeys
    {
        String ALERT = "alert";
        String ENS_EVENTS = "ensEvents";
        String PUSH_ID = "pushId";
        String PN_TYPE = "pnType";
        String DEEP_LINK_URL = "deepLinkUrl";
        String COLLAPSE_KEY = "collapse_key";
    }

    public interface EnsEventFlags
    {
        int ALL_DISABLED = 0;
        int CLICK_ENABLED = 1;
        int RECEIVED_ENABLED = 2;
        int ALL_ENABLED = 3;
    }

}
