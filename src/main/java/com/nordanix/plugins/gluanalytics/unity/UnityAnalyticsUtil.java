/*
 * Adapts calls from the Unity layer to an Analytics instance passed in by the caller, turning JSON
 * property strings into maps before forwarding them, and in logEvent also turning numeric strings
 * into longs. Each public method takes the proxy as its first argument and calls the proxy method
 * of the same name, so the class holds no state and needs no call order. Every properties string
 * goes through toMap, which yields null for null or empty input and otherwise parses with
 * CollectionUtil.parseJsonObject. Malformed JSON surfaces as an unchecked exception thrown back to
 * the Unity caller before the proxy is reached.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.CustomProperties;
import com.nordanix.plugins.gluanalytics.PerfMeasure;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;

import java.util.Map;

import org.json.JSONException;

/**
 * Static wrappers around the Analytics api for calls from the Unity layer. Property arguments are passed as JSON
 * strings and converted to maps before being forwarded.
 */
public class UnityAnalyticsUtil {

  // ------------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------------
  private static Map<String, Object> toMap(final String json) {
    // Null and empty strings both become null rather than an empty map, so the proxy receives null
    // whenever Unity sends no properties.
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    // The parse uses a lenient JsonReader and keeps numbers as Long or Double depending on whether
    // the text has a decimal point or exponent, e.g. {"n":3} gives n=3L and {"n":3.0} gives n=3.0.
    try {
      return CollectionUtil.parseJsonObject(json);
    } catch (final JSONException e) {
      // propagate always throws; the throw keyword only lets the compiler see that this path ends.
      // JSONException is checked, so it is wrapped in a RuntimeException, while a RuntimeException
      // from the parse, including one wrapping a reader IOException, passes through unchanged.
      throw Common.propagate(e);
    }
  }

  // ------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------
  public static CustomProperties getCustomProperties(final Analytics proxy) {
    // Reads the two flags from the proxy's property map by name. An absent key leaves its field
    // null, and a value that is not a Boolean fails the cast with ClassCastException.
    final Map<String, Object> props = proxy.getCustomProperties();

    final CustomProperties customProperties = new CustomProperties();
    customProperties.usageSharing = (Boolean) props.get("usageSharing");
    customProperties.internalTargetedAds = (Boolean) props.get("internalTargetedAds");

    return customProperties;
  }

  public static void logAdvertisementOpportunity(final Analytics proxy,
                                                 final String provider,
                                                 final String unitId,
                                                 final long value,
                                                 final boolean rewarded,
                                                 final String properties) {
    // Only the trailing JSON string is converted; the other arguments reach the proxy unchanged
    // and in the same order.
    proxy.logAdvertisementOpportunity(provider, unitId, value, rewarded,
                                      toMap(properties));
  }

  public static void logCurrencySink(final Analytics proxy,
                                     final long value,
                                     final String virtualCurrency,
                                     final String itemId,
                                     final String itemType,
                                     final String reason,
                                     final String gauge,
                                     final String gaugeLocation,
                                     final long gaugeValueBefore,
                                     final long gaugeValueAfter,
                                     final long unlockedCount,
                                     final String properties) {
    // Arguments are forwarded in the order declared here, and only the properties string is
    // converted.
    proxy.logCurrencySink(value, virtualCurrency, itemId, itemType, reason, gauge, gaugeLocation,
                          gaugeValueBefore,
                          gaugeValueAfter, unlockedCount, toMap(properties));
  }

  public static void logCurrencySource(final Analytics proxy,
                                       final long value,
                                       final String virtualCurrency,
                                       final String itemId,
                                       final String itemType,
                                       final String reason,
                                       final String gauge,
                                       final String gaugeLocation,
                                       final long gaugeValueBefore,
                                       final long gaugeValueAfter,
                                       final long unlockedCount,
                                       final String properties) {
    // Mirrors logCurrencySink argument for argument and differs only in the proxy method called.
    proxy.logCurrencySource(value, virtualCurrency, itemId, itemType, reason, gauge, gaugeLocation,
                            gaugeValueBefore,
                            gaugeValueAfter, unlockedCount, toMap(properties));
  }

  public static void logEvent(final Analytics proxy,
                              final String category,
                              final String name,
                              final String itemId,
                              final String value,
                              final String progress,
                              final String level,
                              final String properties) {
    // An empty or null progress or level becomes null for the proxy. Anything else must parse as a
    // decimal long, e.g. "12" gives 12L, while "1.5" or "abc" throws NumberFormatException before
    // the proxy is called.
    proxy.logEvent(category,
                   name,
                   itemId,
                   value,
                   !TextUtils.isEmpty(progress) ? Long.valueOf(Long.parseLong(progress)) : null,
                   !TextUtils.isEmpty(level) ? Long.valueOf(Long.parseLong(level)) : null,
                   toMap(properties));
  }

  public static void logInAppPurchaseInUsd(final Analytics proxy,
                                           final double value,
                                           final String virtualCurrency,
                                           final String productId,
                                           final String productName,
                                           final String productType,
                                           final long productPrice,
                                           final long productCount,
                                           final long productDiscount,
                                           final String properties) {
    // value is a double, while productPrice, productCount and productDiscount are longs; all are
    // passed through without conversion.
    proxy.logInAppPurchaseInUsd(value, virtualCurrency, productId, productName, productType,
                                productPrice,
                                productCount, productDiscount, toMap(properties));
  }

  public static void logMissionCompleted(final Analytics proxy,
                                         final String missionId,
                                         final String missionType,
                                         final String missionName,
                                         final long missionLevel,
                                         final long missionStatus,
                                         final long missionNext,
                                         final String properties) {
    proxy.logMissionCompleted(missionId, missionType, missionName, missionLevel,
                              missionStatus, missionNext, toMap(properties));
  }

  public static void logMissionFailed(final Analytics proxy,
                                      final String missionId,
                                      final String missionType,
                                      final String missionName,
                                      final String reason,
                                      final long missionLevel,
                                      final long missionStatus,
                                      final long missionNext,
                                      final String properties) {
    // reason is passed to the proxy first, ahead of missionId, although it comes after missionName
    // in this method's parameters, so keep this mapping if either signature changes.
    proxy.logMissionFailed(reason, missionId, missionType, missionName, missionLevel,
                           missionStatus, missionNext, toMap(properties));
  }

  public static void logMissionStarted(final Analytics proxy,
                                       final String missionId,
                                       final String missionType,
                                       final String missionName,
                                       final long missionLevel,
                                       final long missionStatus,
                                       final long missionNext,
                                       final String properties) {
    proxy.logMissionStarted(missionId, missionType, missionName, missionLevel,
                            missionStatus, missionNext, toMap(properties));
  }

  public static void logTutorialStepCompleted(final Analytics proxy,
      final String tutorialId,
      final long step,
      final String stepName,
      final long level,
      final String properties) {
    proxy.logTutorialStepCompleted(tutorialId, step, stepName, level, toMap(properties));
  }

  public static PerfMeasure perfGetValues(final Analytics proxy) {
    // Returns the proxy's PerfMeasure as is; nothing is converted on the way out.
    return proxy.perfGetValues();
  }

  public static boolean perfSampleAction(final Analytics proxy, final String placement,
                                         final int action) {
    // The int action code and the boolean result both pass through untouched.
    return proxy.perfSampleAction(placement, action);
  }

  public static void perfSampleEnd(final Analytics proxy,
                                   final String placement,
                                   final String properties) {
    // Only properties is converted; placement is forwarded as the same string.
    proxy.perfSampleEnd(placement, toMap(properties));
  }

  public static void perfSampleStart(final Analytics proxy,
                                     final String placement,
                                     final int type,
                                     final String properties) {
    proxy.perfSampleStart(placement, type, toMap(properties));
  }

  public static void setCustomProperties(final Analytics proxy,
                                         final String properties) {
    // An empty or null string reaches setCustomProperties as null, not as an empty map.
    proxy.setCustomProperties(toMap(properties));
  }
}
