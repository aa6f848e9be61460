/*
 * Schedules local notifications by storing each one as a '|'-joined record in one
 * SharedPreferences file, keyed by its notification ID. updateAlarms reconciles the stored records
 * with the system. It upgrades older record layouts and merges the due records of each category
 * into one notification. It moves their keys into a second file that maps them to the shown
 * Android ID, and arms one wakeup alarm for the earliest future time. The static entry points post
 * their work through the static gameActivity, so the constructor must run before any of them;
 * AlarmReceiver calls updateAlarms when the alarm fires.
 */
package com.renverel.android.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ea.gp.simsmobile.R;
import com.ea.gp.simsmobile.TSMActivity;
import com.ea.ironmonkey.GameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import proguard.annotation.Keep;

@Keep
public final class LocalNotification {
	static final boolean LN_LOGGING = false;
	private static final String TAG = "LN JAVA";
	/**
	 * Sets the static activity that every posting method and CancelAllNotifications read; before
	 * this runs, those calls throw a NullPointerException.
	 */
	public LocalNotification(GameActivity activity)
	{
		this.gameActivity = activity;
	}


	/**
	 * Removing a scheduled record reruns updateAlarms with postpone=true, so the alarm is
	 * recomputed but shown notifications survive even if the schedule empties. Keys shown in one
	 * group share one Android ID, so cancelling any of them removes the whole merged notification.
	 */
	@Keep
	static void cancelScheduledNotification(final String notifyId) {
		_run(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = gameActivity.getApplicationContext();
					if (context != null) {
						{
							SharedPreferences scheduled_notifications =
									context.getSharedPreferences(ALARM_STORAGE, SP_MODE);
							if (scheduled_notifications.contains(notifyId)) {
								scheduled_notifications.edit().remove(notifyId).commit();
								// Shown ones are cancelled below, by their own IDs.
								updateAlarms(context, true);
							}
						}
						{
							SharedPreferences postponed_notifications =
									context.getSharedPreferences(NOTIFICATION_STORAGE, SP_MODE);
							if (postponed_notifications.contains(notifyId)) {
								int id = postponed_notifications.getInt(notifyId,0);
								GetNM(context).cancel(id);
								postponed_notifications.edit().remove(notifyId).commit();
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "error (1): " + e );
				}
			}
		});
	}

	/**
	 * Asynchronous counterpart of cancelAllScheduledSync; any failure is only logged.
	 */
	@Keep
	static void cancelAllScheduled() {
		_run(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = gameActivity.getApplicationContext();
					runCancelAllScheduled(context);
				} catch (Exception e) {
					Log.e(TAG, "error: " + e.getMessage() );
				}
			}
		});
	}

	/**
	 * Fields are joined in *_INDEX order, with priority in the CATEGORY_INDEX slot, so priority is
	 * the category that groups due notifications; seven fields make an INDEXCOUNT_V4 record.
	 * Reusing a notifyId replaces its earlier record, and an alertTime already past is shown
	 * during the updateAlarms call below.
	 */
	@Keep
	static void scheduleNotification(final String notificationLanguage, final String notifyId, final long alertTime, final String alertBody, final String alertTitle,
									 final String launchUrl, final String soundFileName, final int priority, int unused) {
		_run(new Runnable() {
			@Override
			public void run() {
				try {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(alertTime);
                    Context context = gameActivity.getApplicationContext();
                    String notification = implodeStrings(
                            Arrays.asList(alertBody, alertTitle, launchUrl, soundFileName, Long.toString(cal.getTimeInMillis()), notificationLanguage, Integer.toString(priority)),
                            ALARM_VALUE_DELIM);
                    SharedPreferences prefs = context.getSharedPreferences(ALARM_STORAGE, SP_MODE);
                    prefs.edit().putString(notifyId, notification).commit();
                    updateAlarms(context, false);
                } catch (Throwable e) {
                    Log.e(TAG, "scheduleNotification error: " + e.getMessage());
                }
			}
		});
	}

	/**
	 * Runs on the calling thread, unlike cancelAllScheduled, and skips the null-context check of
	 * gameActivity's context.
	 */
	static void CancelAllNotifications() {
		cancelAllScheduledSync(gameActivity.getApplicationContext());
	}

	/**
	 * index is ignored; only notifyId selects what is cancelled.
	 */
	static void CancelNotification(int index, String notifyId)
	{
		cancelScheduledNotification(notifyId);
	}

	/**
	 * Dropped while mAllowed is false; delayInSecs is ignored, since alertTime alone decides when
	 * it fires. The empty title makes issueNotification use the localized app_full_name string.
	 */
	static void showNotification(int delayInSecs, String notifyId, long alertTime, String alertBody, String launchUrl, String soundFileName, int priority) {
		if (!mAllowed) return;
		scheduleNotification(Locale.getDefault().toLanguageTag(), notifyId, alertTime, alertBody, "", launchUrl, soundFileName, priority, 0);
	}

    /**
     * With the schedule cleared, updateAlarms(false) takes its empty path: it cancels the alarm
     * and every shown notification. The map of shown IDs is left as it is.
     */
    static void runCancelAllScheduled(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences scheduled_notifications =
                context.getSharedPreferences(ALARM_STORAGE, SP_MODE);
        scheduled_notifications.edit().clear().commit();
        updateAlarms(context, false);
    }

    static void cancelAllScheduledSync(Context context) {
        try {
            runCancelAllScheduled(context);
        } catch (Exception e) {
            Log.e(TAG, "error (2): " + e);
        }
    }


	/**
	 * Last Android ID issued per category, indexed by categoryId, so a new group replaces its
	 * category's previous notification. Slots cover categories 0 to 7 and live only in memory.
	 */
	private static int[] categoryNotificationIds = {
			0,0,0,0,0,0,0,0
	};

	/*
	Notifications are stored as delimited string arrays. These are the indexes of
	the fields in the array, and the field counts of the older storage formats.
	 */
	private static final int MESSAGE_INDEX = 0;
	private static final int TITLE_INDEX = 1;
	private static final int ACTION_INDEX = 2;
	private static final int SOUND_INDEX = 3;
    private static final int TIME_INDEX = 4;
    private static final int LOCALE_INDEX = 5;
    private static final int CATEGORY_INDEX = 6;
    /**
     * V1 records hold message, action, sound and time; V2 adds locale; V3 adds title; V4 adds
     * category.
     */
    private static final int INDEXCOUNT_V1 = 4;
    private static final int INDEXCOUNT_V2 = 5;
    private static final int INDEXCOUNT_V3 = 6;
    private static final int INDEXCOUNT_V4 = 7;


    /**
     * Both managers are fetched on first use from whichever context arrives first and cached for
     * the process.
     */
    private static AlarmManager mAM = null;
    private static final AlarmManager GetAM(Context context) {
        if (mAM == null) {
            mAM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }
        return mAM;
    }

	private static NotificationManager mNM = null;
	private static final NotificationManager GetNM(Context context) {
		if (mNM == null) {
			mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNM;
	}


    /**
     * Component, category and request code are the same on every call, so the PendingIntents
     * match. set therefore replaces the previous alarm, and cancel finds it, leaving at most one
     * pending alarm.
     */
    private static final PendingIntent _createAlarmicIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(ALARM_CATEGORY);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

	private static final int _getIcon()
	{
		return R.drawable.pn_icon;
	}

	/**
	 * The counter starts at 32, so IDs begin at 33 and stay clear of AssetDownloadNotificationId
	 * 31; a stored 40 returns and saves 41. Any exception returns 32.
	 */
	private static final int _getIncrementalID(Context context)
	{
		final int startIndex = 32;
		try {
			SharedPreferences notifyCounter =
					context.getSharedPreferences(NOTIFY_COUNTER_STORAGE, SP_MODE);
			int newid = notifyCounter.getInt("notify_id_counter", startIndex) + 1;
			notifyCounter.edit().putInt("notify_id_counter", newid).commit();
			return newid;
		} catch (Exception e)
		{
			return startIndex;
		}
	}


	private static final String ALARM_CATEGORY = "sims3alarm";
	private static final String ALARM_STORAGE = "s3alarms.dat";
	private static final String NOTIFICATION_STORAGE = "s3notification.dat";
	private static final String NOTIFY_COUNTER_STORAGE = "s3counter.dat";
	private static final char ALARM_VALUE_DELIM = '|';
	private static final int AssetDownloadNotificationId = 31;

	public static void cancelAssetDownloadNotification(Context context) {
		GetNM(context).cancel(AssetDownloadNotificationId);
	}

	/**
	 * Looked up by reflection; if the field lookup throws, mode 0 (MODE_PRIVATE) is used for all
	 * three preference files.
	 */
	private static final int SP_MODE;
	static {
		int mode = 0;
		try {
			mode = Context.class.getField("MODE_MULTI_PROCESS").getInt(null);
		} catch (Exception e) {
			// field not available, keep the default mode
		}
		SP_MODE = mode;
	}

	/**
	 * Gates showNotification only; scheduleNotification called directly ignores it. Turning it off
	 * clears the schedule synchronously.
	 */
	private static boolean mAllowed = true;
	static void SetAreNotificationsAllowed(boolean is)
	{
		mAllowed = is;
		if (!mAllowed) CancelAllNotifications();
	}



    // Always splits on '|', whatever delimiter is passed.
    public static final String[] explodeString(String what, char delim) {
        // Whitespace before each '|' is dropped, and String.split discards trailing empty fields:
        // "a |b||" gives ["a","b"]. A record whose last fields are empty therefore parses as an
        // older, shorter layout.
        return what.split("[\\s]*\\|");
    }

    /**
     * Puts delim only between items, so an empty iterable yields "" and one item yields itself.
     */
    public static final String implodeStrings(Iterable<String> what, char delim) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = what.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(delim);
            }
        }
        return builder.toString();
    }

	/**
	 * Activity.runOnUiThread runs the task at once when already on the UI thread, otherwise queues
	 * it.
	 */
	private static final void _run(Runnable runnable){
		gameActivity.runOnUiThread(runnable);
	}

	static GameActivity gameActivity;

	// Name of the notification the app was started from, if any.
	public static String NotificationName = "";
	@Keep
	static String getNotificationName() { return NotificationName; }
	public static String RemoteNotification = "PUSHNOTIFICATION";
	@Keep
	static boolean isStartFromNotification() { return !getNotificationName().equals(""); }
	@Keep
	static boolean isStartFromPushNotification() { return getNotificationName().equals(RemoteNotification); }

    /**
     * Copies the current configuration with its locale replaced and reads the string through a
     * Resources built on it. If that throws or yields null, the string comes from the context's
     * own resources.
     */
    public static final String getStringInLanguage(Context context, String lang, int resourceId) {
        String ret = null;
        try {
            // Translate title using notification locale
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.locale = Locale.forLanguageTag(lang);
            Resources res = new Resources(context.getResources().getAssets(),
                    context.getResources().getDisplayMetrics(), conf);
            ret = res.getString(resourceId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(ret == null)
            ret = context.getResources().getString(resourceId);
        return ret;
    }

	/** Asset download notification name */
	private static final String ASSETDOWNLOAD_NAME = "SIMSASSETDOWNLOADPROGRESS";

    /**
     * Requires a non-null notifyID, launchUrl and soundFileName and a non-empty alertBody, since
     * get(0) throws on an empty list. Returns 0 for the asset download notification, otherwise the
     * counter ID it also records under notifyID in NOTIFICATION_STORAGE.
     */
    public static final int issueNotification(Context context, String lang, String notifyID, ArrayList<String> alertBody, String alertTitle, String soundFileName,
		String launchUrl) {
        int ID = 0;

		boolean isAssetDownloadNotification = notifyID.equals(ASSETDOWNLOAD_NAME);

		if (launchUrl.length() > 0) {
			Log.v(TAG, "onReceive action=" + launchUrl);
		}

		// Start activity
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context.getPackageName(), TSMActivity.class.getName()));
		intent.putExtra("LocalNotificationName", notifyID);
		// A per-notifyID action keeps the PendingIntents distinct. With request code 0 and equal
		// intents they would share one; FLAG_UPDATE_CURRENT gives a reissued notifyID its new extras.
		intent.setAction("LocalNotificationAction_" + notifyID);
		intent.putExtra("launchURL", launchUrl);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// if alertTitle is empty, use the app_full_name resource.
		String nameStr = alertTitle;
		if (nameStr == null || nameStr.length() == 0) {
			nameStr = getStringInLanguage(context, lang, R.string.app_full_name);
			if (nameStr == null)
				nameStr = "";
		}

		// Issue the notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		String CHANNEL_ID = "nimble_default";
		mBuilder.setChannelId(CHANNEL_ID);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setSmallIcon(_getIcon()); // setting the small icon for the notification
		mBuilder.setAutoCancel(true); // setting the notification auto cancel when
		// user click it

		mBuilder.setContentTitle(nameStr);

		// The collapsed text is the first line. Several lines use InboxStyle listing all of them,
		// so three merged messages show the first collapsed and all three expanded; a single line
		// uses BigTextStyle so long text can expand.
		mBuilder.setContentText(alertBody.get(0));

		int lines = alertBody.size();
		if (lines > 1) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (int ii = 0; ii < lines; ++ii) {
				inboxStyle.addLine(alertBody.get(ii));
			}
			mBuilder.setStyle(inboxStyle);
		}
		else if (lines == 1)
		{
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(alertBody.get(0));
			mBuilder.setStyle(bigTextStyle);
		}

		if (soundFileName.length() > 0) {
			// soundFileName names a raw resource in a fixed package, not a file path.
			mBuilder.setSound(Uri.parse("android.resource://" + "com.ea.gp.simsmobile/raw/" + soundFileName));
		}

		Notification notif = mBuilder.build();

		if (isAssetDownloadNotification) {
			// Always notification id 31, no counter
			GetNM(context).notify(AssetDownloadNotificationId, notif);
        } else {
			// Display
			ID = _getIncrementalID(context);
			GetNM(context).notify(ID, notif);

			// Remember.
			SharedPreferences postponed_notifications =
					context.getSharedPreferences(NOTIFICATION_STORAGE, SP_MODE);

			postponed_notifications.edit()
					.putInt(notifyID, ID)
					.commit();
		}

        return ID;
    }

    /**
     * Recomputes everything from the stored records on each call. postpone=false additionally
     * clears all shown notifications when nothing is scheduled.
     */
    public static final void updateAlarms(Context context, boolean postpone) {
        SharedPreferences scheduled_notifications =
                context.getSharedPreferences(ALARM_STORAGE, SP_MODE);

        Map<String, ?> entries = scheduled_notifications.getAll();
        List<String> errorKeys = new ArrayList<String>(3);

        if (entries.isEmpty()) {
            AlarmManager am = GetAM(context);
            PendingIntent pi = _createAlarmicIntent(context);
            am.cancel(pi);
			if (!postpone) {
				GetNM(context).cancelAll();
			}
            return;
        }
        long currentTime = System.currentTimeMillis();
        long nextTime = 0;

        // One list of due records per category, indexed by categoryId.
        List<List<String[]>> time_table = new ArrayList<List<String[]>>(6);

        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            String [] values = explodeString((String)entry.getValue(), ALARM_VALUE_DELIM);

			int categoryId = 0; // default category

			// Older formats: V1 lacked title and locale ("en" is assumed), V2 lacked title. These
			// keep category 0, with an empty slot at CATEGORY_INDEX for the key.
			if (values.length == INDEXCOUNT_V1) {
				// Upgrade old entry
                // Fill old entry with empty values.
                values = new String[] {
                        values[0],
						"",
                        values[1],
                        values[2],
                        values[3],
                        "en",
                        ""
                };
            }
            else if (values.length == INDEXCOUNT_V2)
            {
                values = new String[]{
                        values[0],
						"",
                        values[1],
                        values[2],
                        values[3],
                        values[4],
                        ""
                };
            }
            else if (values.length == INDEXCOUNT_V3)
            {
                // A V3 record is copied into a seven-slot array, leaving room at CATEGORY_INDEX
                // for the key.
                values = new String[]{
                        values[MESSAGE_INDEX],
						values[TITLE_INDEX],
						values[ACTION_INDEX],
						values[SOUND_INDEX],
						values[TIME_INDEX],
						values[LOCALE_INDEX],
						""
                };
            }
            else if (values.length == INDEXCOUNT_V4)
            {
				// Current format; the category is stored at CATEGORY_INDEX.
				int category = 0;
				try {
					category = Integer.parseInt(values[CATEGORY_INDEX]);
				}
				catch (NumberFormatException ex)
				{
					Log.e(TAG, "updateAlarms: Invalid category in:" + entry.getValue());
				}
				categoryId = category;
			}


			// Due entries leave scheduled_notifications once shown, below.
			try {
				// Records with an unparsable time or too few fields throw here and are deleted
				// after the loop; a record of three fields fails at values[TIME_INDEX].
				long time = Long.parseLong(values[TIME_INDEX]);
				// Due means at or before now: time 1000 with currentTime 2000 is shown in this
				// pass.
				if (time <= currentTime) {
					// Grows the table so index categoryId exists: categoryId 2 on an empty table
					// adds three lists.
					for (int ii = time_table.size(); ii <= categoryId; ++ii) {
						time_table.add(new ArrayList<String[]>());
					}
					// From here the CATEGORY_INDEX slot holds the key, which issueNotification
					// receives as notifyID and the removal loop uses.
					values[CATEGORY_INDEX] = entry.getKey();
					time_table.get(categoryId).add(values);
				} else {
					// nextTime tracks the earliest future time, with 0 meaning none.
					if ((0 == nextTime) || (time < nextTime)) {
						nextTime = time;
					}
				}
			}
            catch (RuntimeException ex)
            {
                errorKeys.add(entry.getKey());
            }
        }

        for (int ii = 0; ii < time_table.size(); ++ii)
        {
			List<String[]> vec = time_table.get(ii);
			if (!vec.isEmpty())
			{
				// The first record, in the map's iteration order, supplies locale, key, title,
				// sound and action for the whole group; only the messages of the others are used.
				String [] representative = vec.get(0);
				ArrayList<String> messages = new ArrayList<String>(vec.size());
				for (String [] message : vec)
				{
					messages.add(message[0]);
				}
				try {
					// Cancel previous one.
					int previousId = categoryNotificationIds[ii];
					if (previousId != 0) {
						GetNM(context).cancel(previousId);
					}
					int id = issueNotification(context, representative[LOCALE_INDEX], representative[CATEGORY_INDEX],
							messages, representative[TITLE_INDEX], representative[SOUND_INDEX], representative[ACTION_INDEX]);
					categoryNotificationIds[ii] = id;
					// Shown once: each entry leaves the schedule and is remembered under the ID
					// that shows it, so cancelScheduledNotification can remove it.
					SharedPreferences.Editor scheduled = scheduled_notifications.edit();
					SharedPreferences.Editor shown = context.getSharedPreferences(NOTIFICATION_STORAGE, SP_MODE).edit();
					for (String [] message : vec) {
						scheduled.remove(message[CATEGORY_INDEX]);
						shown.putInt(message[CATEGORY_INDEX], id);
					}
					scheduled.commit();
					shown.commit();
				}
				catch(RuntimeException ex) {
					Log.e(TAG, "issueNotification error:" + ex.getMessage());
				}
			}
		}

		// Arms the single alarm for the next future record, which replaces any earlier alarm.
		if (nextTime != 0)
        {
            GetAM(context).set(AlarmManager.RTC_WAKEUP, nextTime, _createAlarmicIntent(context));
        }

        // Deletes records that could not be parsed, so they are not retried on every update.
        if (!errorKeys.isEmpty()) {
            SharedPreferences.Editor editor = scheduled_notifications.edit();
            for (String key : errorKeys) {
                editor.remove(key);
            }
            editor.commit();
        }
    }
}
