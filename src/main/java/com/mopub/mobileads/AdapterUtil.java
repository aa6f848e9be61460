package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.KillSwitch;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class with helper methods for Adapters.<p>
 * For example, methods to:<ul>
 * <li>get our debug and kill switch settings</li>
 * <li>get customized debug and kill switch settings</li>
 * <li>get loggers.</li>
 * </ul><p>
 *
 * All of the utility methods are static, so there is no need to instantiate anything of type <code>AdapterUtil</code>.
 */
public class AdapterUtil extends AdvertisingUtil
{

	/**
	 * Utility method to return custom settings for this adapter, or else default custom settings, for banners.
	 *
	 * @param extras the extras map passed into any adapter method.
	 * @return a CustomSettings instance taken from the extras, or the default.
	 */
	 @NonNull
	public static CustomSettings customSettingsForBanners(Map<String, Object> extras)
	{
		// The stored value must be a CustomSettings, or this cast throws ClassCastException. The
		// banner and interstitial variants read the same "custom-settings" key.
		return (CustomSettings) Common.get(extras, "custom-settings", CustomSettings.DEFAULT);
	}

	/**
	 * Utility method to return custom settings for this adapter, or else default custom settings, for interstitials.
	 *
	 * @param extras the extras map passed into any adapter method.
	 * @return a CustomSettings instance taken from the extras, or the default.
	 */
	@NonNull
	public static CustomSettings customSettingsForInterstitals(Map<String, Object> extras)
	{
		return (CustomSettings) Common.get(extras, "custom-settings", CustomSettings.DEFAULT);
	}

	/**
	 * Utility method to return custom settings specific to rewarded videos, or else default custom settings.
	 *
	 * @return the custom settings of the global rewarded video mediation settings, or the default
	 * if there are no such mediation settings.
	 */
	@NonNull
	public static CustomSettings customSettingsForRewardedVideos()
	{
		// Per-adapter extras are not consulted. The value comes only from the global mediation
		// settings registered for VideoAdsMediationSettings.
		MoPubRewardedInterstitialManager.VideoAdsMediationSettings settings =
				MoPubRewardedVideoManager.getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
		if (settings != null)
		{
			return settings.customSettings;
		}
		else
		{
			return CustomSettings.DEFAULT;
		}
	}

	/**
	 * Utility method to return debug settings for this adapter, or else default debug settings, for banners.
	 *
	 * @param extras the extras map passed into any adapter method.
	 * @return a DebugSettings instance taken from the extras, or the default.
	 */
	 @NonNull
	public static DebugSettings debugSettingsForBanners(Map<String, Object> extras)
	{
		// Same cast rule, under the "debug-settings" key, which banners and interstitials share.
		return (DebugSettings) Common.get(extras, "debug-settings", DebugSettings.DEFAULT);
	}

	/**
	 * Utility method to return debug settings for this adapter, or else default debug settings, for interstitials.
	 *
	 * @param extras the extras map passed into any adapter method.
	 * @return a DebugSettings instance taken from the extras, or the default.
	 */
	@NonNull
	public static DebugSettings debugSettingsForInterstitals(Map<String, Object> extras)
	{
		return (DebugSettings) Common.get(extras, "debug-settings", DebugSettings.DEFAULT);
	}

	/**
	 * Utility method to return debug settings specific to rewarded videos, or else default debug settings.
	 *
	 * @return the debug settings of the global rewarded video mediation settings, or the default
	 * if there are no such mediation settings.
	 */
	@NonNull
	public static DebugSettings debugSettingsForRewardedVideos()
	{
		MoPubRewardedInterstitialManager.VideoAdsMediationSettings settings =
				MoPubRewardedVideoManager.getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
		if (settings != null)
		{
			return settings.debugSettings;
		}
		else
		{
			return DebugSettings.DEFAULT;
		}
	}

	/**
	 * Get a logger named after the simple name of the specified class.
	 *
	 * @param klass - The class of the object making the log.
	 * @return a Logger instance.
	 */
	public static YLogger getLogger(Class<?> klass)
	{
		// For example, AdColonyInterstitial gives the logger name
		// "csdk.gluads.-AdColonyInterstitial". A null class throws NullPointerException.
		return YLoggerFactory.getLogger("csdk.gluads.-" + klass.getSimpleName());
	}

	/**
	 * Determine whether Advance Bidding is enabled or not for the given {@code adNetwork}
	 * with the settings provided in {@code serverExtras}.
	 *
	 * @param adNetwork the network technical name whose status has to be checked.
	 * @param serverExtras the server extras passed to the adapter.
	 * @return true if Advance Bidding is set to true for the specific network else false.
	 */
	public static boolean isAdvancedBiddingEnabled(String adNetwork, Map<String, String> serverExtras){
		if (serverExtras == null) {
			return false;
		}
		// A missing map or key means disabled. The comparison is exact and case-sensitive, so
		// "TRUE", "1" or " true" all give false.
		String abValue = serverExtras.get(adNetwork);
		return !TextUtils.isEmpty(abValue) &&
				TextUtils.equals(abValue, "true");
	}

	/**
	 * Get whether the Kill Switch is on and enabled.
	 * This is used to determine whether an adapter should load or should be ignored.
	 * @param killSwitchFuture the kill switch future to check.
	 *                         It is ok to call this method with a null future.
	 * @return true if the future is done and completed normally; false if it is null,
	 * not done yet, cancelled or completed exceptionally.
	 */
	public static boolean isEnabled(Future<?> killSwitchFuture)
	{
		// Only normal completion counts; the future's result value is ignored. A future that is
		// still pending reads as disabled, so this method never waits.
		if (killSwitchFuture != null && killSwitchFuture.isDone())
		{
			try
			{
				// The zero timeout cannot block because isDone is already true. The call only
				// reveals whether the future was cancelled or completed by throwing.
				killSwitchFuture.get(0L, TimeUnit.MILLISECONDS);
				return true;
			}
			catch (CancellationException|ExecutionException|InterruptedException|TimeoutException err)
			{
				// If any of these happen, disable the component.
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Utility method to return kill switch settings for this adapter, or else the default kill switch settings, for banners.
	 * @param extras the extras map passed into any adapter method.
	 * @return a KillSwitch instance taken from the extras, or the default.
	 */
	@NonNull
	public static KillSwitch killSwitchForBanners(Map<String, Object> extras)
	{
		// Same cast rule, under the "kill-switch" key. The returned KillSwitch's per-network
		// fields are the futures passed to isEnabled.
		return (KillSwitch) Common.get(extras, "kill-switch", KillSwitch.DEFAULT);
	}

	/**
	 * Utility method to return kill switch settings for this adapter, or else the default kill switch settings, for interstitials.
	 * @param extras the extras map passed into any adapter method.
	 * @return a KillSwitch instance taken from the extras, or the default.
	 */
	@NonNull
	public static KillSwitch killSwitchForInterstitals(Map<String, Object> extras)
	{
		return (KillSwitch) Common.get(extras, "kill-switch", KillSwitch.DEFAULT);
	}

	/**
	 * Utility method to return kill switch settings specific to rewarded videos, or else the default kill switch settings.
	 * @return the kill switch of the global rewarded video mediation settings, or the default
	 * if there are no such mediation settings.
	 */
	@NonNull
	public static KillSwitch killSwitchForRewardedVideos()
	{
		MoPubRewardedInterstitialManager.VideoAdsMediationSettings settings =
				MoPubRewardedVideoManager.getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
		if (settings != null)
		{
			return settings.killSwitch;
		}
		else
		{
			return KillSwitch.DEFAULT;
		}
	}

	/**
	 * Shows a toast with the specified message on the UI thread if <code>showMsg</code> is true.
	 * @param showMsg - if true then show the message to the user via a Toast; otherwise do nothing.
	 * @param context - The context whose application context shows the toast.
	 * @param toastText - the String to show
	 */
	public static void showDebugMessage(boolean showMsg, Context context, String toastText)
	{
		if (showMsg)
		{
			// The application context is captured instead of the given one, so the posted toast
			// holds no reference to the caller's context. context must be non-null whenever
			// showMsg is true.
			final Context applicationContext = context.getApplicationContext();
			Common.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(applicationContext, toastText, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
