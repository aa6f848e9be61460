package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/** @ingroup GluAnalytics */
public class GluFirebase {
	private static boolean FIRAppHasBeenConfigured = false;

	private final static String FIREBASE_PATH_PREFIX = "csdk.gluAnalytics.firebase.";

	private final YLogger mLog = YLogger.create(getClass());

	private Context mContext;

	private boolean mFirebaseInitialized;
	private boolean mFirebaseEnabled;
	private boolean mDisableTrackRevenue;
	private boolean mUnderAgeUser;
	private boolean mSendRevID;

	private FirebaseAnalytics mFirebaseAnalytics;
	private final Queue<IAction> mQueue;

	private IAnalyticsCallback mAnalyticsCallback;
	
	public GluFirebase(Context context) {
		mContext                 = context;
		mFirebaseInitialized     = false;
		mFirebaseEnabled         = false;
		mDisableTrackRevenue     = false;
		mUnderAgeUser     		 = false;
		mQueue                   = new ArrayDeque<>();
	}
	
	/**
	 * Failures are only logged; a token is handed to the callback stored by initialize.
	 */
	private void fetchDeviceToken() {
		try {
			if(FirebaseApp.l() != null) {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							mLog.i("FirebaseApp", "Fetching FCM registration token failed",   task.getException().getMessage());
							return;
						}
						// Get the FCM registration token
						String token = task.getResult();
						mAnalyticsCallback.setPushToken(token);
					}
				});
			}
		} catch (Exception e) {
			mLog.i("FirebaseApp", "Throwable", e.getMessage());
		}
	}

	/**
	 * Flushes the cached events if the platform initialized is done completely.
	 */
	private void flushCachedQueue() {
		// The head action stays queued while it runs and is polled only after apply returns, so
		// the lock is not held during apply. Actions added meanwhile run in the same loop, in
		// order. If apply throws, the loop ends and that action remains at the head.
		boolean removeFirst = false;
		while (true) {
			final IAction action;
			synchronized (this) {
				if (removeFirst) {
					mQueue.poll();
				}
				action = mQueue.isEmpty() ? null : mQueue.peek();
				if (action == null) {
					break;
				}
			}
			action.apply();
			removeFirst = true;
		}
	}

	/** Makes a shallow copy of the given extras while mapping the value types to those supported by Android's Bundle.
	 * Values not supported are not copied.
	 * @param extras A Map containing the extras we wish to copy.
	 * @param skipKey A String Key which we wish to ignore.
	 * @return A shallow copy of the given extras with the same keys. Values may be glossed over if they are of the wrong type and not supported.
	 */
	private Bundle getEventExtrasSkipKey(final Map<String, Object> extras, final String skipKey) {
		final Bundle out = new Bundle();
		if (extras != null) {
			for (final Map.Entry<String, Object> entry : extras.entrySet()) {
				final String key = entry.getKey();
				// The event name is passed as skipKey, so an extra whose key equals the event name
				// is dropped. The reference check covers a null key with a null skipKey.
				if (key == skipKey || (key != null && key.equals(skipKey)))
					continue;

				final Object eventVal = entry.getValue();
				if (eventVal instanceof String) {
					out.putString(key, (String)eventVal);
				}
				else if (eventVal instanceof Long) {
					out.putLong(key, (Long)eventVal);
				}
				else if (eventVal instanceof Double) {
					out.putDouble(key, (Double)eventVal);
				}
				else if (eventVal instanceof Boolean) {
					out.putBoolean(key, (Boolean)eventVal);
				}
				else {
					mLog.e("getEventExtrasSkipKey", "Unknonwn value type.");
					continue;
				}
			}
		}
		return out;
	}

	public void allowPersonalizedAds(final boolean allowPersonalizedAds) {
		if (mFirebaseInitialized) {
			internal_allowPersonalizedAds(allowPersonalizedAds);
		}
		else {
			synchronized (this) {
				// Checked again under the lock: once initialize's flush has found the queue empty,
				// a queued action would never run.
				if (!mFirebaseInitialized) {
					mQueue.add(new IAction() {
						@Override
						public void apply() {
							internal_allowPersonalizedAds(allowPersonalizedAds);
						}
					});
					return;
				}
			}
			internal_allowPersonalizedAds(allowPersonalizedAds);
		}
	}

	/** Initializes the Firebase declerations.
	 * @param config the configuration for the GluAnalytics framework.
	 * @param callback standard callback for the analytics class.
	 */
	public void initialize(@Nullable Map<String, Object> config, IAnalyticsCallback callback)  {
		// Stored first because fetchDeviceToken at the end reports the token through it.
		mAnalyticsCallback = callback;
		// Disabled - 'false' by default
		mFirebaseEnabled = !ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.firebase", false);
		mLog.i("FirebaseApp", "Enabled", mFirebaseEnabled);
		// Defaults to true, so this class configures Firebase only when the config sets skipInit
		// to false.
		final boolean skipInit = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "skipInit", true);
		mDisableTrackRevenue     = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "disableTrackRevenueEvent", true);
		mSendRevID 				 = ConfigUtil.getBoolean(config, FIREBASE_PATH_PREFIX + "sendRevID", true);

		// in this case the app has already configured Firebase itself
		if(mFirebaseEnabled && skipInit) {
			try {
				mLog.i("FirebaseApp", "initializeApp", FirebaseApp.l().getName(), "m", "Firebase initialized outside GluAnalytics SDK");
			} catch (Throwable e) {
				mLog.i("FirebaseApp", "Throwable", e.getMessage());
			}
		}

		// The flag is static, so this setup runs at most once per process across instances. It is
		// set only after the call returns, so a failed attempt can be retried by a later
		// initialize.
		if (mFirebaseEnabled && !FIRAppHasBeenConfigured && !skipInit) { // initialize Firebase if not disabled and wasn't initialized yet
			try {
					FirebaseOptions.Builder options = new FirebaseOptions.Builder();
				
					final String googleAppID = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "googleAppID", null);
					options.setApplicationId(googleAppID);

					final String googleAPIKey = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "APIKey", null);
					options.setApiKey(googleAPIKey);

					final String databaseURL = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "databaseURL", null);
					options.setDatabaseUrl(databaseURL);
							
					final String storageBucket = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "storageBucket", null);
					options.setStorageBucket(storageBucket);
							
					final String gcmSenderID = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "GCMSenderID", null);
					options.setGcmSenderId(gcmSenderID);
							
					final String projectID = ConfigUtil.getString(config, FIREBASE_PATH_PREFIX + "projectID", null);
					options.setProjectId(projectID); 
					
					// Initialize the developer's Firebase project.
					FirebaseApp.initializeApp(mContext, options.build());
					FIRAppHasBeenConfigured = true;
					mLog.i("FirebaseApp", "initializeApp", FirebaseApp.l().getName());
			} catch (Throwable e) {
				mLog.i("FirebaseApp", "Throwable", e.getMessage());
			}
		}
		
		try {
			mFirebaseAnalytics = FirebaseApp.l() != null ? FirebaseAnalytics.getInstance(mContext) : null;			
		} catch (Throwable e) {
			mLog.i("FirebaseApp", "Throwable", e.getMessage());
		}

		// Set even when Firebase is disabled or setup failed, so queued actions still drain. The
		// internal_ methods then decide whether to act.
		mFirebaseInitialized = true;
		flushCachedQueue();

		if(mFirebaseEnabled) fetchDeviceToken();
	}

	public void internal_SetRevID(String revID) {
		if (mFirebaseEnabled && mSendRevID && mFirebaseAnalytics != null) {
			// Under-age users get an empty string in place of revID.
			if (! mUnderAgeUser) {
				mFirebaseAnalytics.setUserId(revID);
				mLog.i("internalsetrevid", "revid", revID);
			}
			else {
				mFirebaseAnalytics.setUserId("");
			}
		}
	}

	public void internal_allowPersonalizedAds(boolean allowPersonalizedAds) {
		if (mFirebaseEnabled) {
			if (mFirebaseAnalytics != null) {
				String allow = allowPersonalizedAds ? "true" : "false";
				mFirebaseAnalytics.setUserProperty("allow_personalized_ads", allow);
				mLog.i("allowPersonalizedAds", "state", allow);
			}
		}
	}

	public void internal_logEvent(String eventName, Map<String, Object> extras) {
		// Under-age users' events are dropped, not queued.
		if (mFirebaseEnabled && mFirebaseAnalytics != null && !mUnderAgeUser) {
			// With the default config (disableTrackRevenueEvent true), "trackRevenue" events are
			// never sent.
			if (!mDisableTrackRevenue || !eventName.equals("trackRevenue")) {
				final Bundle eventExtras = getEventExtrasSkipKey(extras, eventName);
				mFirebaseAnalytics.logEvent(eventName, eventExtras);
			}
		}
	}

	/** Records Firebase analytics
	 * @param eventName The name of the event to record.
	 * @param extras an optional list of event extras either null or a Map<String, Object>.
	 */
	public void logEvent(final String eventName, Map<String, Object> extras) {
		if (mFirebaseInitialized) {
			internal_logEvent(eventName, extras);
		}
		else {
			synchronized (this) {
				// Checked again under the lock, as in allowPersonalizedAds.
				if (!mFirebaseInitialized) {
					// Cloning keeps later changes by the caller to the map out of the queued event;
					// the values themselves are shared.
					final Map<String, Object> extrasShallow = CollectionUtil.shallowClone(extras);
					mQueue.add(new IAction() {
								   @Override
								   public void apply() {
									   internal_logEvent(eventName, extrasShallow);
								   }
							   });
					return;
				}
			}
			internal_logEvent(eventName, extras);
		}
	}
	
	/**
	 * Queued actions read this flag when they run, so it also applies to events logged before
	 * initialize that are not yet flushed.
	 */
	public void updateUnderAgeUserStatus(boolean state) {
		mUnderAgeUser = state;
	}

}
