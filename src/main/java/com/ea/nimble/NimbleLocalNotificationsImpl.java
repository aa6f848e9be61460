/*
 * Schedules, cancels and tracks local notifications through AlarmManager, and manages a separate
 * badge notification. scheduleNotification builds a Notification, packs it with the pushId into a
 * broadcast intent for NimbleLocalNotificationReceiver, records pushId to fire date in
 * m_notificationMap (persisted to cache storage) and sets an RTC_WAKEUP alarm. cancelNotification
 * finds the same PendingIntent through the pushId hash and removes it from AlarmManager and the
 * map. restore must run before scheduling or cancelling, because it creates the map, loads the
 * enabled flag and creates the default channel. Scheduling and cancelling send local tracking
 * events with the statuses started and canceled.
 */
package com.ea.nimble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NimbleLocalNotificationsImpl extends Component implements INimbleLocalNotifications {
	private static final String PERSISTENCE_NOTIFICATION_MAP_KEY = "map";
	private static final String PERSISTENCE_ENABLED_KEY = "enabled";
	/**
	 * Its hash serves as the notification id of the badge notification, both when it is set and
	 * when it is read back.
	 */
	private static final String BADGE_ID = "Nimble_BadgeNotification";
	/**
	 * Static, so the customizer and the badge provider below are shared by every instance.
	 */
	private static INimbleLocalNotificationCustomizer m_notificationCustomizer = null;
	private static INimbleBadgeProvider m_badgeProvider = null;
	/**
	 * Maps pushId to its fire date; it stays null until restore runs.
	 */
	private HashMap<String, Date> m_notificationMap;
	private boolean m_enabled = true;
	private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

	/**
	 * Writes the whole map under one key and synchronizes at once, so every change is stored in
	 * full.
	 */
	private void saveNotificationMap() {
		Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(this.getComponentId(),
				Persistence.Storage.CACHE);
		persistence.setValue(PERSISTENCE_NOTIFICATION_MAP_KEY, m_notificationMap);
		persistence.synchronize();
	}

	@Override
	public void cancelAllNotifications() {
		// Iterates over a copy because cancelNotification removes entries from m_notificationMap;
		// removing while iterating the live key set would throw ConcurrentModificationException.
		@SuppressWarnings("unchecked")
		HashMap<String, Date> cloneMap = (HashMap<String, Date>) m_notificationMap.clone();
		for (String key : cloneMap.keySet()) {
			cancelNotification(key);
		}
	}

	@Override
	public void cancelNotification(String pushId) {
		Context context = ApplicationEnvironment.getComponent().getApplicationContext();
		Intent intent = new Intent(context, NimbleLocalNotificationReceiver.class);
		// FLAG_NO_CREATE yields null instead of creating a PendingIntent when none matches;
		// matching relies on the same receiver component and pushId hash request code that
		// scheduleNotification uses.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId.hashCode(), intent,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pendingIntent != null) {
			pendingIntent.cancel();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			m_notificationMap.remove(pushId);
			saveNotificationMap();
			Log.Helper.LOGD(this, "cancelNotification(%s): Successfully canceled", pushId);
			Map<String, String> lang = new HashMap<String, String>();
			lang.put("en", "message");
			Bundle trackingEventParameters = new Bundle();
			trackingEventParameters.putSerializable("core", (Serializable) lang);
			trackingEventParameters.putString("msg_id", pushId);
			trackingEventParameters.putString("type", "pn");
			trackingEventParameters.putString("service", "local");
			trackingEventParameters.putString("status", "canceled");
			trackingEventParameters.putString("format", "pn");

			Intent trackingEvent = new Intent();
			trackingEvent.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
			trackingEvent.putExtras(trackingEventParameters);

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                    ApplicationEnvironment.getComponent().getApplicationContext());
            lbm.sendBroadcast(trackingEvent);
		} else {
			Log.Helper.LOGD(this, "cancelNotification(%s): Not found", pushId);
		}
	}

	@Override
	public int getBadgeCount() {
		Log.Helper.LOGPUBLICFUNC(this);
		// A registered provider fully replaces the built-in badge handling.
		if (m_badgeProvider != null) {
			return m_badgeProvider.getBadgeCount();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Context context = ApplicationEnvironment.getComponent().getApplicationContext();
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
				// Reads the number of the active badge notification; 0 means no badge notification
				// is currently showing.
				for (int i = 0; i < notifications.length; i++) { // find badge
																	// notification
					if (notifications[i].getId() == BADGE_ID.hashCode()) {
						return notifications[i].getNotification().number;
					}
				}
				return 0;
			} else {
				Log.Helper.LOGE(this, "getBadgeCount(): Unsupported Android version, unable to get badge count");
				return 0;
			}
		}
	}

	@Override
	public String getComponentId() {
		return "com.ea.nimble.base.localNotifications";
	}

	@Override
	public boolean isEnabled() {
		return m_enabled;
	}

	@Override
	public void restore() {
		Log.Helper.LOGPUBLICFUNC(this);
		Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(this.getComponentId(),
				Persistence.Storage.CACHE);
		// Notifications count as enabled when no flag has ever been stored.
		if (persistence.hasKey(PERSISTENCE_ENABLED_KEY)) {
			m_enabled = persistence.getBoolValue(PERSISTENCE_ENABLED_KEY);
		} else {
			m_enabled = true;
		}

		if (persistence.hasKey(PERSISTENCE_NOTIFICATION_MAP_KEY)) {
			@SuppressWarnings("unchecked")
			HashMap<String, Date> rawNotificationMap = (HashMap<String, Date>) persistence
					.getValue(PERSISTENCE_NOTIFICATION_MAP_KEY);
			m_notificationMap = rawNotificationMap;
			Iterator<String> it = rawNotificationMap.keySet().iterator();
			Date now = new Date();
			while (it.hasNext()) {
				String id = it.next();
				Date notificationDate = rawNotificationMap.get(id);
				// Entries whose fire date has passed are dropped and the trimmed map is saved
				// again, so the map holds only pending dates after restore.
				if (notificationDate.before(now)) {
					Log.Helper.LOGV(this, "restore(): Removed notification list key " + id + " from map because its date ("
							+ notificationDate + ") is in the past!");
					it.remove();
				}
			}
			saveNotificationMap();
		} else {
			m_notificationMap = new HashMap<String, Date>();
		}
		Context context = ApplicationEnvironment.getComponent().getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The default channel is created only when no custom channel id is configured; the
			// name and description config values are resource ids resolved through getString.
			String targetId = "nimble_default";
			if (!NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
				String name = "Default";
				if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.name")) {
					int channelNameId = NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.name");
					name = context.getResources().getString(channelNameId);
				}
				NotificationChannel channel = new NotificationChannel(targetId, name, NotificationManager.IMPORTANCE_DEFAULT);

				if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.description")) {
					int channelDescId = NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.description");
					String description = context.getResources().getString(channelDescId);
					channel.setDescription(description);
				}
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	@Override
	public Error scheduleNotification(String title, String message, String pushId, Date fireDate) {
		return scheduleNotification(title, message, pushId, fireDate, null);
	}

	@Override
	public Error scheduleNotification(String title, String message, String pushId, Date fireDate,
			Map<String, String> extras) {
		Log.Helper.LOGPUBLICFUNC(this);

		Date now = new Date();
		// A disabled component returns null, just as on success, without scheduling anything.
		if (!m_enabled) {
			Log.Helper.LOGD(this, "scheduleNotification(): Local Notifications are not enabled!");
			return null;
		}

		Log.Helper.LOGD(
				this,
				"[scheduleNotification] Notification requested with: \n- Title       : %s\n- Message     : %s\n- ID          : %s\n- Date        : %s\n- Extras      : %s",
				title, message, pushId, fireDate.toString(), String.valueOf(extras));

		if (!Utility.validString(title)) {
			Log.Helper.LOGE(this, "scheduleNotification(): Invalid title");
			return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
		}
		if (!Utility.validString(message)) {
			Log.Helper.LOGE(this, "scheduleNotification(): Invalid message");
			return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
		}
		// A fire date equal to the current time is still accepted; only dates strictly earlier are
		// rejected.
		if (fireDate.before(now)) {
			Log.Helper.LOGE(this, "scheduleNotification(): Expired date");
			return new Error(Error.Code.INVALID_ARGUMENT, "Expired date");
		}
		if (!Utility.validString(pushId)) {
			// Generates an id from the current time in milliseconds, for example 5000 gives
			// auto_5000.
			pushId = "auto_" + now.getTime();
		}

		Context context = ApplicationEnvironment.getComponent().getApplicationContext();
		Resources resources = ApplicationEnvironment.getComponent().getApplicationContext().getResources();
		String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();

		Intent intent = new Intent(context, NimbleLocalNotificationReceiver.class);
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Reserved keys are only logged and still copied; the values written after the
				// notification is built then replace them.
				switch (key) {
				case "notification":
				case "pushId":
				case "pnType":
					Log.Helper.LOGE(this, "scheduleNotification(): Cannot use extra with key : " + key);
					break;
				default:
					break;
				}
				intent.putExtra(key, extras.get(key));
			}
		}

        Notification notification;
		// From API 26 the notification is built on the configured channel or nimble_default; older
		// versions use NotificationCompat without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "nimble_default";
            if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
                notificationChannelId = NimbleApplicationConfiguration.getConfigValueAsString(
                        "com.ea.nimble.NimbleLocalNotifications.channel.id");
            }
            final Notification.Builder builder = NotificationBuilderHelper.createNotificationBuilder(
                    context, notificationChannelId).setContentTitle(title).setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message)).setAutoCancel(true);

			try {
				builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
			} catch (Exception e) {
				Log.Helper.LOGE(this,
						"scheduleNotification(): Not scheduled. Unable to set application icon due to exception: " + e);
				return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
			}

			// The customizer receives the builder before build, together with the extras copied so
			// far, so it can alter the final notification.
			if (m_notificationCustomizer != null) {
				m_notificationCustomizer.customizeLocalNotification(builder, intent.getExtras());
			}
			notification = builder.build();

		} else {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title)
					.setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setAutoCancel(true);

			try {
				builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
			} catch (Exception e) {
				Log.Helper.LOGE(this,
						"scheduleNotification(): Not scheduled. Unable to set application icon due to exception: " + e);
				return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
			}

			if (m_notificationCustomizer != null) {
				// Same hook as on API 26 and later, but given the compat builder.
				m_notificationCustomizer.customizeLocalNotification(builder, intent.getExtras());
			}
			notification = builder.build();
		}
		// The fire date is recorded and saved before the alarm is set.
		m_notificationMap.put(pushId, fireDate);
		saveNotificationMap();

		intent.putExtra("notification", notification);
		intent.putExtra("pushId", pushId);
		intent.putExtra("pnType", "local");

		// FLAG_UPDATE_CURRENT means scheduling an existing pushId again updates its extras, and
		// setting an alarm with the same PendingIntent replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (pushId != null) ? pushId.hashCode() : 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The delay is taken against the captured now and added to a fresh clock reading; for a
		// fire date 60000 ms after now, the alarm fires 60000 ms after this reading.
		long delay = fireDate.getTime() - now.getTime();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);

		Map<String, String> lang = new HashMap<String, String>();
		lang.put("en", "message");
		Bundle trackingEventParameters = new Bundle();
		trackingEventParameters.putSerializable("core", (Serializable) lang);
		trackingEventParameters.putString("msg_id", pushId);
		trackingEventParameters.putString("type", "pn");
		trackingEventParameters.putString("service", "local");
		trackingEventParameters.putString("status", "started");
		trackingEventParameters.putString("format", "pn");

		Intent trackingEvent = new Intent();
		trackingEvent.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
		trackingEvent.putExtras(trackingEventParameters);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
				ApplicationEnvironment.getComponent().getApplicationContext());
		lbm.sendBroadcast(trackingEvent);
		return null;
	}

	@Override
	public Error setBadgeCount(int count, String title, String message) {
		Log.Helper.LOGPUBLICFUNC(this);
		// While disabled, badge requests fail with NOT_AVAILABLE even when a provider is
		// registered.
		if (m_enabled) {
			if (m_badgeProvider != null) {
				return m_badgeProvider.setBadgeCount(count, title, message);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Context context = ApplicationEnvironment.getComponent().getApplicationContext();
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Resources resources = ApplicationEnvironment.getComponent().getApplicationContext().getResources();
					String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();

					// A count of 0 removes the badge notification before any validation, so title
					// and message are not needed then.
					if (count == 0) {
						notificationManager.cancel(BADGE_ID.hashCode());
						return null;
					}

					// Accepts counts from 1 to 999999 here, since 0 is already handled above.
					if (count < 0 || count > 999999) { // edge case
						String errorMessage = "setBadgeCount(): Badge count " + count + "outside [0-999999] range";
						Log.Helper.LOGE(this, errorMessage);
						return new Error(Error.Code.INVALID_ARGUMENT, errorMessage);
					}

					if (!Utility.validString(title)) {
						Log.Helper.LOGE(this, "setBadgeCount(): Invalid title");
						return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
					}
					if (!Utility.validString(message)) {
						Log.Helper.LOGE(this, "setBadgeCount(): Invalid message");
						return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
					}

					String notificationChannelId = "nimble_default";
					if (NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id")) {
						notificationChannelId = NimbleApplicationConfiguration.getConfigValueAsString(
								"com.ea.nimble.NimbleLocalNotifications.channel.id");
					}
					final Notification.Builder builder = NotificationBuilderHelper.createNotificationBuilder(
							context, notificationChannelId).setContentTitle(title)
							.setContentText(message).setAutoCancel(true).setNumber(count)
							.setVisibility(Notification.VISIBILITY_SECRET);
					try {
						builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
					} catch (Exception e) {
						Log.Helper.LOGE(this, "setBadgeCount(): Unable to set application icon due to exception: " + e);
						return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
					}
					Notification notification = builder.build();

					Context applicationContext = context.getApplicationContext();
					// Resolves the launcher activity the same way as the receiver's
					// getPushTargetActivity.
					String targetActivity = applicationContext.getPackageManager()
							.getLaunchIntentForPackage(applicationContext.getPackageName())
							.resolveActivity(applicationContext.getPackageManager()).getClassName();
					Intent intent;
					try {
						intent = new Intent(context, Class.forName(targetActivity));
					} catch (ClassNotFoundException e) {
						String errorMessage = String.format(
								"setBadgeCount(): Could not launch target activity: %s, exception: %s",
								targetActivity, e);
						Log.Helper.LOGE(this, errorMessage);
						return new Error(Error.Code.SYSTEM_UNEXPECTED, errorMessage);
					}
					intent.putExtra("pushId", BADGE_ID);
					intent.putExtra("pnType", "local");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The fixed request code 0 makes each badge update share one PendingIntent
					// slot.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
					if (notification != null) {
						if (pendingIntent != null) {
							notification.contentIntent = pendingIntent;
							notificationManager.notify(BADGE_ID.hashCode(), notification);
							return null;
						} else {
							Log.Helper.LOGE(this, "setBadgeCount(): Unable to create PendingIntent");
							return new Error(Error.Code.NOT_AVAILABLE, "setBadgeCount(): Unable to create PendingIntent");
						}
					} else {
						Log.Helper.LOGE(this, "setBadgeCount(): Unable to create Local Notification");
						return new Error(Error.Code.NOT_AVAILABLE, "setBadgeCount(): Unable to create Local Notification");
					}
				} else {
					Log.Helper.LOGE(this, "setBadgeCount(): Unsupported Android version, unable to set badge count");
					return new Error(Error.Code.UNSUPPORTED,
							"setBadgeCount(): Unsupported Android version, unable to set badge count");
				}
			}
		} else {
			Log.Helper.LOGE(this, "setBadgeCount(): Local notifications are disabled, unable to set badge count");
			return new Error(Error.Code.NOT_AVAILABLE,
					"setBadgeCount(): Local notifications are disabled, unable to set badge count");
		}
	}

	@Override
	public void setBadgeProvider(INimbleBadgeProvider provider) {
		Log.Helper.LOGPUBLICFUNC(this);
		m_badgeProvider = provider;
	}

	@Override
	public void setCustomizer(INimbleLocalNotificationCustomizer customizer) {
		Log.Helper.LOGPUBLICFUNC(this);
		m_notificationCustomizer = customizer;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only an actual change is stored, and both enabling and disabling cancel every scheduled
		// notification.
		if (m_enabled != enabled) {
			m_enabled = enabled;
			Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(this.getComponentId(),
					Persistence.Storage.CACHE);
			persistence.setValue(PERSISTENCE_ENABLED_KEY, m_enabled);
			persistence.synchronize();
			cancelAllNotifications();
		}
	}
}
