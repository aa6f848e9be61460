/*
 * Derives per-adapter settings from an adapter class's name. Substring matches on the lowercased
 * class string pick a network index and a component index (banner, interstitial, rewarded video,
 * or bidding configuration), and the constructor turns those into an enabled flag, a debug flag, a
 * log prefix and toast text. For bidding configurations the flag comes from server extras keyed by
 * network name; for the other components it comes from the global rewarded-video kill switch and
 * debug settings through AdapterUtil. Adapters call checkAndApplyKillSwitch before loading and log
 * through log(), which tags each message with the network and shows a debug toast for messages
 * containing SHOW.OK. Static helpers map an adapter class to a technical network name and a fixed
 * version string.
 */
package com.mopub.mobileads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.log.YLogger;

import java.util.Map;

/**
 * Our class used to simply check and apply kill switches, and log and toast debug messages.
 */
public class AdapterSettings
{
	/**
	 * Component indexes returned by determineComponentIndexFromClass; -1 means no component
	 * keyword matched.
	 */
	public static final int BANNER_INDEX = 0;
	public static final int INTERSTITIAL_INDEX = 1;
	public static final int REWARDED_VIDEO_INDEX = 2;
	public static final int ADVANCED_BIDDING_INDEX = 3;

	/**
	 * Prefixes that log() puts before every message, chosen by component in the constructor.
	 */
	public static final String BAN_LOG = "BANNER.";
	public static final String INT_LOG = "INTERSTITIAL.";
	public static final String RV_LOG = "REWARDED_INTERSTITIAL.";

	/**
	 * Component suffixes appended to the network display name to build the debug toast text.
	 */
	public static final String BAN_TOAST = " banner";
	public static final String INT_TOAST = " interstitial";
	public static final String RV_TOAST = " rewarded video";

	/**
	 * Network indexes returned by determineNetworkIndex; -1 means no network keyword matched.
	 * Every network switch in this class is keyed by them.
	 */
	public static final int ADCOLONY_INDEX = 0;
	public static final int ADMOB_INDEX = 1;
	public static final int APPLOVIN_INDEX = 2;
	public static final int FACEBOOK_AUDIENCE_NETWORK_INDEX = 3;
	public static final int IRONSOURCE_INDEX = 4;
	public static final int TAPJOY_INDEX = 5;
	public static final int UNITY_ADS_INDEX = 6;

	public static final String ADCOLONY_TOAST = "AdColony";
	public static final String ADMOB_TOAST = "AdMob";
	public static final String APPLOVIN_TOAST = "AppLovin";
	public static final String FACEBOOK_AUDIENCE_NETWORK_TOAST = "Facebook Audience Network";
	public static final String IRONSOURCE_TOAST = "ironSource";
	public static final String TAPJOY_TOAST = "Tapjoy";
	public static final String UNITY_ADS_TOAST = "Unity Ads";

	/**
	 * Keywords searched for in the lowercased class string, so they must be lowercase too. The
	 * order of the checks in determineNetworkIndex decides which network wins when a name holds
	 * more than one keyword.
	 */
	public static final String SDK_ADCOLONY_LC = "adColony".toLowerCase();
	public static final String SDK_ADMOB_LC = "google";
	public static final String SDK_APPLOVIN_LC = "appLovin".toLowerCase();
	public static final String SDK_FACEBOOK_AUDIENCE_NETWORK_LC = "facebook";
	public static final String SDK_IRONSOURCE_LC = "ironSource".toLowerCase();
	public static final String SDK_TAPJOY_LC = "tapjoy".toLowerCase();
	public static final String SDK_UNITY_ADS_LC = "unity";

	private Context mContext;
	private boolean mEnabled;
	private boolean mIsDebug;
	private int mComponentIndex;
	private int mNetworkIndex;
	/**
	 * Network name from determineNetworkFromIndex. It serves as the bidding extras key, the value
	 * of the log tag and the broadcast network, and is null for an unknown network.
	 */
	private String mNetwork;
	private String mLogComponentPrefix;
	private String mToastNetwork;
	private String mToastComponent;
	private YLogger mLog;

	public AdapterSettings(@NonNull Context context, @Nullable Map<String, String> extrasFromConfiguration, @NonNull Class<?> klass)
	{
		// The network index must be set first, because determineNetworkFromIndex and
		// determineNetworkEnabled both depend on it.
		mNetworkIndex = determineNetworkIndex(klass);
		mNetwork = determineNetworkFromIndex(mNetworkIndex);
		mComponentIndex = determineComponentIndexFromClass(klass);

		// Bidding configuration classes only get an enabled flag. Their debug flag stays false,
		// and their log prefix and toast text stay null.
		if (mComponentIndex == ADVANCED_BIDDING_INDEX)
		{
			// Enabled only when the extras map holds exactly the string "true" under the network
			// name, e.g. {"ironSource" -> "true"} for an ironSource configuration class.
			mEnabled = AdapterUtil.isAdvancedBiddingEnabled(mNetwork, extrasFromConfiguration);
		}
		else
		{
			// Every non-bidding component reads the global rewarded-video kill switch and debug
			// settings, whatever its component index.
			mEnabled = determineNetworkEnabled();
			mIsDebug = determineNetworkDebug();

			// A component index of -1 matches no case, so the prefix and toast component stay
			// null.
			switch (mComponentIndex)
			{
				case BANNER_INDEX:
					mLogComponentPrefix = BAN_LOG;
					mToastComponent = BAN_TOAST;
					break;
				case INTERSTITIAL_INDEX:
					mLogComponentPrefix = INT_LOG;
					mToastComponent = INT_TOAST;
					break;
				case REWARDED_VIDEO_INDEX:
					mLogComponentPrefix = RV_LOG;
					mToastComponent = RV_TOAST;
					break;
			}

			switch (mNetworkIndex)
			{
				case ADCOLONY_INDEX:
					mToastNetwork = ADCOLONY_TOAST;
					break;
				case ADMOB_INDEX:
					mToastNetwork = ADMOB_TOAST;
					break;
				case APPLOVIN_INDEX:
					mToastNetwork = APPLOVIN_TOAST;
					break;
				case FACEBOOK_AUDIENCE_NETWORK_INDEX:
					mToastNetwork = FACEBOOK_AUDIENCE_NETWORK_TOAST;
					break;
				case IRONSOURCE_INDEX:
					mToastNetwork = IRONSOURCE_TOAST;
					break;
				case TAPJOY_INDEX:
					mToastNetwork = TAPJOY_TOAST;
					break;
				case UNITY_ADS_INDEX:
					mToastNetwork = UNITY_ADS_TOAST;
					break;
			}
		}

		// The context and logger are set after both branches because log() and
		// sendImpressionNetworkTracking need them in every case.
		mContext = context;
		mLog = AdapterUtil.getLogger(klass);
	}

	/**
	 * Uses the same matching order as determineComponentIndexFromClass but returns a component
	 * name instead of an index.
	 */
	private String determineComponentFromClass(Class<?> adapterClass)
	{
		if (adapterClass == null)
		{
			return null;
		}

		// Class.toString adds a "class " or "interface " prefix and includes the package, so
		// package segments also take part in the match.
		String className = adapterClass.toString().toLowerCase();

		if(className.contains("adapterconfiguration"))
		{
			return "advancedBidding";
		}

		if (className.contains("banner"))
		{
			return "banner";
		}

		else if (className.contains("interstitial"))
		{
			return "interstitial";
		}

		else if (className.contains("rewardedvideo"))
		{
			return "rewardedInterstitial";
		}

		else
		{
			return null;
		}
	}

	private int determineComponentIndexFromClass(Class<?> adapterClass)
	{
		if (adapterClass == null)
		{
			return -1;
		}

		String className = adapterClass.toString().toLowerCase();
		// Checked before the component words so a configuration class cannot fall through to them.
		// For example, a lowercased name ending in banneradapterconfiguration yields 3, not 0.
		if (className.contains("adapterconfiguration"))
		{
			return ADVANCED_BIDDING_INDEX;
		}

		// The first match wins: a name containing both "banner" and "interstitial" counts as a
		// banner.
		if (className.contains("banner"))
		{
			return BANNER_INDEX;
		}

		else if (className.contains("interstitial"))
		{
			return INTERSTITIAL_INDEX;
		}

		else if (className.contains("rewardedvideo"))
		{
			return REWARDED_VIDEO_INDEX;
		}

		else
		{
			return -1;
		}
	}

	private boolean determineNetworkDebug()
	{
		// Follows the toast setting of the global rewarded-video debug settings, which fall back
		// to DebugSettings.DEFAULT when no mediation settings are registered.
		return AdapterUtil.debugSettingsForRewardedVideos().isToastEnabled;
	}

	private boolean determineNetworkEnabled()
	{
		// Each network reads its own future from the kill switch. AdapterUtil.isEnabled treats a
		// null, pending, cancelled or failed future as disabled.
		switch (mNetworkIndex)
		{
			case ADCOLONY_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().adColonyEnabled);

			case ADMOB_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().adMobEnabled);

			case APPLOVIN_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().appLovinEnabled);

			case FACEBOOK_AUDIENCE_NETWORK_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().facebookAudienceNetworkEnabled);

			case IRONSOURCE_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().ironSourceEnabled);

			case TAPJOY_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().tapjoyEnabled);

			case UNITY_ADS_INDEX:
				return AdapterUtil.isEnabled(AdapterUtil.killSwitchForRewardedVideos().unityAdsEnabled);

			default:
			{
				// An unknown network (index -1) is never switched off.
				return true;
			}
		}
	}

	public static int determineNetworkIndex(Class<?> adapterClass)
	{
		if (adapterClass == null)
		{
			return -1;
		}

		String className = adapterClass.toString().toLowerCase();

		// Example: class com.mopub.mobileads.UnityRewardedVideo becomes "class
		// com.mopub.mobileads.unityrewardedvideo". That string contains "unity", so it maps to
		// index 6, and it contains "rewardedvideo", so its component index is 2.
		if (className.contains(SDK_ADCOLONY_LC))
		{
			return ADCOLONY_INDEX;
		}
		else if (className.contains(SDK_ADMOB_LC))
		{
			return ADMOB_INDEX;
		}
		else if (className.contains(SDK_APPLOVIN_LC))
		{
			return APPLOVIN_INDEX;
		}
		else if (className.contains(SDK_FACEBOOK_AUDIENCE_NETWORK_LC))
		{
			return FACEBOOK_AUDIENCE_NETWORK_INDEX;
		}
		else if (className.contains(SDK_IRONSOURCE_LC))
		{
			return IRONSOURCE_INDEX;
		}
		else if (className.contains(SDK_TAPJOY_LC))
		{
			return TAPJOY_INDEX;
		}
		else if (className.contains(SDK_UNITY_ADS_LC))
		{
			return UNITY_ADS_INDEX;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Get the network name string for this adapter.
	 */
	public static String getAdapterNetworkName(Class<?> adapterClass)
	{
		// Returns a technical network name that differs from determineNetworkFromIndex. For
		// example, index 1 gives "admob_native" here but "adMob" there.
		int networkIndex = determineNetworkIndex(adapterClass);
		if (networkIndex < 0)
		{
			return null;
		}

		switch (networkIndex)
		{
			case ADCOLONY_INDEX:
				return "adcolony";

			case ADMOB_INDEX:
			{
				return "admob_native";
			}

			case APPLOVIN_INDEX:
				return "applovin_sdk";

			case FACEBOOK_AUDIENCE_NETWORK_INDEX:
				return "facebook";

			case IRONSOURCE_INDEX:
				return "ironsource";

			case TAPJOY_INDEX:
				return "tapjoy";

			case UNITY_ADS_INDEX:
				return "unity";
		}
		return null;
	}

	/**
	 * Get the version of the mediated adapter for the given adapter class.
	 * @param adapterClass Specify which adapter to use.
	 * @return the adapter version, or null if the network of the adapter is unknown.
	 */
	public static String getAdapterVersion(Class<?> adapterClass)
	{
		// Each network has one fixed version string, and only the class name decides which one is
		// returned.
		int networkIndex = determineNetworkIndex(adapterClass);
		if (networkIndex < 0)
		{
			return null;
		}

		switch (networkIndex)
		{
			case ADCOLONY_INDEX:
				return "4.2.1.0";

			case ADMOB_INDEX:
			{
				return "19.3.0.1";
			}

			case APPLOVIN_INDEX:
				return "9.13.2.0";

			case FACEBOOK_AUDIENCE_NETWORK_INDEX:
				return "5.11.0.0";

			case IRONSOURCE_INDEX:
				return "7.0.3.1.0";

			case TAPJOY_INDEX:
				return "12.6.1.0";

			case UNITY_ADS_INDEX:
				return "3.5.1.0";
		}

		return null;
	}

	/**
	 * Check if the Kill Switch is off for this adapter, and if so fail the load for this adapter.
	 * Specifically, it logs disabled, notifies the listener that this ad has failed to load,
	 * and if this method returns true, the caller should immediately return rather than
	 * continue trying to load.
	 *
	 * @param listener the listener for this ad
	 * @return return true if caller should return now.
	 */
	public boolean checkAndApplyKillSwitch(AdLifecycleListener.LoadListener listener)
	{
		// Reads the flag fixed in the constructor; the kill switch future is not checked again
		// here.
		if (isEnabled())
		{
			return false;
		}
		else
		{
			log("DISABLE.CONFIG");

			// With a null listener the caller still gets the disabled log entry and a true result.
			if (listener != null)
			{
				listener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
			}

			return true;
		}
	}

	public boolean isDebug()
	{
		return mIsDebug;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	/**
	 * Logs the specified message, with prefix that includes the ad component
	 * and network being processed.
	 * This method automatically prefixes this message with "BANNER.", "INTERSTITIAL." or
	 * "REWARDED_INTERSTITIAL." and identifies the network associated to this
	 * instance of <code>AdapterSettings</code>.
	 *
	 * @param message - A non-null string that details what's going on. You can use
	 *                a code here.
	 */
	public void log(String message, Object... args)
	{
		// The "l" key and the network value are appended after the caller's arguments. With args
		// ("id", 5), the logger receives ("id", 5, "l", mNetwork).
		if (args != null && args.length > 0)
		{
			Object[] logArgs = new Object[args.length + 2];
			System.arraycopy(args, 0, logArgs, 0, args.length);
			logArgs[args.length] = "l";
			logArgs[args.length + 1] = mNetwork;
			mLog.i(mLogComponentPrefix + message, logArgs);
		}
		else
		{
			// With no arguments, only the network tag pair is passed.
			mLog.i(mLogComponentPrefix + message, "l", mNetwork);
		}

		// When the ad is shown, toast in debug mode.
		if (mIsDebug && message.contains("SHOW.OK"))
		{
			// The toast text joins the network display name and the component suffix, e.g. the
			// display name followed by " rewarded video".
			AdapterUtil.showDebugMessage(mIsDebug, mContext, mToastNetwork + mToastComponent);
		}
	}

	/**
	 * Broadcasts an intent identifying the network this adapter represents.
	 */
	public void sendImpressionNetworkTracking()
	{
		// mNetwork is null for an unrecognised class and is passed on unchanged.
		AdvertisingUtil.broadcastNetworkIntent(mContext, mNetwork);
	}

	/**
	 * Returns the camelCase network name used as the bidding extras key and log tag. Any index
	 * outside 0 to 6 yields null.
	 */
	public static String determineNetworkFromIndex(int networkIndex)
	{
		String adapterNetwork;
		switch(networkIndex)
		{
			case ADCOLONY_INDEX:
				adapterNetwork = "adColony";
				break;
			case ADMOB_INDEX:
				adapterNetwork = "adMob";
				break;
			case APPLOVIN_INDEX:
				adapterNetwork = "appLovin";
				break;
			case FACEBOOK_AUDIENCE_NETWORK_INDEX:
				adapterNetwork = "facebookAudienceNetwork";
				break;
			case IRONSOURCE_INDEX:
				adapterNetwork = "ironSource";
				break;
			case TAPJOY_INDEX:
				adapterNetwork = "tapjoy";
				break;
			case UNITY_ADS_INDEX:
				adapterNetwork = "unityAds";
				break;
			default:
				adapterNetwork = null;
		}
		return adapterNetwork;
	}
}
