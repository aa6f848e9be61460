/*
 * Turns ad, cross-promotion and purchase events into calls of Analytics.internal_logEvent. Each
 * public method fixes an area and an action string and hands them to log. log puts placement,
 * area, action and network in the four string slots, leaves value and level null, and passes the
 * caller's data with extra key/value pairs through Analytics.with.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/** Ad, cross-promotion and purchase events from the bus, as SDK records on the analytics stream. */
public class AnalyticsHelper {
    /**
     * keyValues alternate key and value, as in "ad_type", adType; a null network, as cross-promo
     * and purchase calls pass, leaves that slot null.
     */
    private static void log(Analytics analytics, String placement, String area, String action, String network, Map<String, ?> data, Object... keyValues) {
        analytics.internal_logEvent(placement, area, action, network, null, null, Analytics.with(data, keyValues));
    }

    public static void logAdvertisementClicked(Analytics analytics, String placement, String network, String adType, Map<String, ?> data) {
        log(analytics, placement, "ADVERTISEMENT", "CLICKED", network, data, "ad_type", adType);
    }

    public static void logAdvertisementDismissed(Analytics analytics, String placement, String network, String adType, Map<String, ?> data) {
        log(analytics, placement, "ADVERTISEMENT", "DISMISSED", network, data, "ad_type", adType);
    }

    public static void logAdvertisementLoaded(Analytics analytics, String placement, String network, boolean success, String adType, String errorCode, Map<String, ?> data) {
        // The success flag only picks the action, LOADED for true and LOAD_FAILED for false;
        // error_code is added in both cases, null or not.
        log(analytics, placement, "ADVERTISEMENT", success ? "LOADED" : "LOAD_FAILED", network, data, "ad_type", adType, "error_code", errorCode);
    }

    public static void logAdvertisementOpportunity(Analytics analytics, String placement, String rewardItem, long rewardAmount, boolean missed, Map<String, ?> data) {
        // Unlike the others, this skips log and hands the reward and the missed flag straight to
        // Analytics.logAdvertisementOpportunity.
        analytics.logAdvertisementOpportunity(placement, rewardItem, rewardAmount, missed, data);
    }

    public static void logAdvertisementShowAttempt(Analytics analytics, String placement, String network, String adType, Map<String, ?> data) {
        log(analytics, placement, "ADVERTISEMENT", "SHOW_ATTEMPT", network, data, "ad_type", adType);
    }

    public static void logAdvertisementShown(Analytics analytics, String placement, String network, String adType, double publisherRevenue, Map<String, ?> data) {
        // publisherRevenue is boxed as a Double under pub_rev and is not converted to cents here.
        log(analytics, placement, "ADVERTISEMENT", "SHOWN", network, data, "ad_type", adType, "pub_rev", publisherRevenue);
    }

    public static void logCrossPromoBlocked(Analytics analytics, String placement, String adType, Map<String, ?> data) {
        log(analytics, placement, "CROSS_PROMO", "BLOCKED", null, data, "ad_type", adType);
    }

    public static void logCrossPromoClicked(Analytics analytics, String placement, Map<String, ?> data) {
        log(analytics, placement, "CROSS_PROMO", "CLICKED", null, data);
    }

    public static void logCrossPromoShown(Analytics analytics, String placement, Map<String, ?> data) {
        log(analytics, placement, "CROSS_PROMO", "SHOWN", null, data);
    }

    public static void logInAppPurchaseEvent(Analytics analytics, String name, Map<String, ?> event) {
        // The event name takes the placement slot and the event map is the data, with no extra
        // pairs.
        log(analytics, name, "IN_APP_PURCHASE", "EVENT", null, event);
    }
}
