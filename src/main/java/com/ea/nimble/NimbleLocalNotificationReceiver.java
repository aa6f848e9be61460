/*
 * Turns the alarm broadcast for a scheduled local notification into either in-app broadcasts or a
 * posted system notification. onReceive passes the intent extras to handleNewLocalNotification,
 * which builds a launch intent (the deep link URL when one is given, otherwise the app's launcher
 * activity) and wraps it in a PendingIntent keyed by the pushId hash. If the main application is
 * active it sends a tracking event and a received broadcast; otherwise it attaches that
 * PendingIntent to the Notification carried in the extras and posts it under the same hashed id.
 */
package com.ea.nimble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NimbleLocalNotificationReceiver extends BroadcastReceiver {
	public static final String NIMBLE_LOCAL_NOTIFICATION_RECEIVED = "nimble.notification.localNotificationReceived";
    private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

    /**
     * Resolves the class name of the activity that the package's launch intent points to, using
     * the application context.
     */
    protected String getPushTargetActivity(Context context) {
        context = context.getApplicationContext();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).resolveActivity(
				context.getPackageManager()).getClassName();
	}

	protected void handleNewLocalNotification(Context context, Bundle extras) {
		// Defaults to an empty string when absent so that the hashCode calls below can always be
		// made.
		String pushId = extras.getString("pushId", "");
		Intent intent;
		String deepLinkUrl = extras.getString("deepLinkUrl");
		// A deep link URL takes precedence over the launcher activity.
		if (deepLinkUrl != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl));
			Log.Helper.LOGI(this, "[handleNewLocalNotification]: Local notification clicked with URL: " + deepLinkUrl);
		} else {
			String targetActivity = getPushTargetActivity(context);
			Log.Helper.LOGD(this, "[handleNewLocalNotification]: Local notification received with target activity: "
					+ targetActivity);
			try {
				intent = new Intent(context, Class.forName(targetActivity));
			} catch (ClassNotFoundException e) {
				Log.Helper.LOGD(this, String.format(
						"[handleNewLocalNotification]: Could not launch target activity: %s, exception: %s",
						targetActivity, e.toString()));
				// When the class cannot be loaded, nothing is posted or broadcast for this
				// notification.
				return;
			}
		}
		// All scheduled extras, including notification and pushId, travel on to the launched
		// activity; the PushNotification flag lets it tell this launch apart.
		intent.putExtras(extras);
		intent.putExtra("PushNotification", "true");
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT puts the new extras of a pushId that fires again into its PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, pushId.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT
				| PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// While the app is active no system notification is shown; listeners learn of the
		// notification only through the two broadcasts below.
		if (ApplicationEnvironment.isMainApplicationActive()) {
			Map<String, String> lang = new HashMap<String, String>();
			lang.put("en", "message");
			Bundle trackingEventParameters = new Bundle();
			trackingEventParameters.putSerializable("core", (Serializable) lang);
			trackingEventParameters.putString("msg_id", pushId);
			trackingEventParameters.putString("type", "pn");
			trackingEventParameters.putString("service", "local");
			trackingEventParameters.putString("status", "received");
			trackingEventParameters.putString("format", "pn");

			Intent trackingEvent = new Intent();
			trackingEvent.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
			trackingEvent.putExtras(trackingEventParameters);

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                            ApplicationEnvironment.getComponent().getApplicationContext());
            lbm.sendBroadcast(trackingEvent);

			// The original extras are forwarded unchanged to listeners of
			// NIMBLE_LOCAL_NOTIFICATION_RECEIVED.
			Utility.sendBroadcast(NIMBLE_LOCAL_NOTIFICATION_RECEIVED, extras);
		} else {
			Notification notification;

			// From API 33 the typed getParcelable overload is used; older versions fall back to
			// the untyped one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				notification = extras.getParcelable("notification", Notification.class);
			} else {
				//noinspection deprecation
				notification = extras.getParcelable("notification");
			}
			if (notification == null) {
				Log.Helper.LOGE(this,
						String.format("[handleNewLocalNotification]: Unable to create Local Notification"));
				return;
			}
			if (pendingIntent == null) {
				Log.Helper.LOGE(this, String.format("[handleNewLocalNotification]: Unable to create PendingIntent"));
				return;
			}
			notification.contentIntent = pendingIntent;
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Using the pushId hash as the id means a later firing with the same pushId replaces
			// the earlier notification.
			notificationManager.notify(pushId.hashCode(), notification);
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		handleNewLocalNotification(context, extras);
	}
}
