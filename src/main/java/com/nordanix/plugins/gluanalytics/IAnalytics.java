/*
 * Declares the full analytics surface. It covers lifecycle (init with a callback, onPause,
 * onResume, destroy), public event logging, and internal_ entry points for helper parts. It also
 * covers performance sampling with the same signatures as IPerformance, plus privacy and user
 * settings. The record identifiers come from IAnalyticsParametersGetter, which it extends.
 */
package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/** The analytics SDK as its users and its parts (performance, pinpoint, facade) see it. */
public interface IAnalytics extends IAnalyticsParametersGetter {
    void destroy();

    Map<String, Object> getCustomProperties();

    GeoLocation getGeoLocation();

    void init(IAnalyticsCallback callback);

    void internal_logCpuEvent(Map<String, ?> jsonData);

    /**
     * Same parameters as logEvent; AnalyticsHelper's calls pass placement, area, action and
     * network in the string slots and leave value and level null.
     */
    void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData);

    /**
     * Shaped like internal_logEvent, but the value is a BigDecimal USD amount rather than a Long.
     */
    void internal_logEvent_adImpression(String name, String st1, String st2, String st3, BigDecimal usdValue, Long level, Map<String, ?> jsonData);

    void internal_perfEvent(String eventName, String eventSubType, String eventAction, String eventLocation, String eventResult, Map<String, Object> jsonData);

    /**
     * GluAnalyticsPinpoint calls this for both of its bus actions.
     */
    void internal_pinpointAttribute(String name, String value, String userId, Map<String, Object> jsonData);

    void internal_setRevID(String revid, String initialPlatform, boolean synced);

    void internal_trackRevenueInUsd(double usdAmount, String st1, String st2, String st3, Map<String, ?> jsonData);

    void internal_updatePSValue(String userId, boolean isDeviceValue, String key, String mapKey, String type, String value, String operation, String gcsUserId);

    void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData);

    void onPause();

    void onResume();

    PerfMeasure perfGetValues();

    boolean perfSampleAction(String placement, int action);

    void perfSampleEnd(String placement, Map<String, ?> userData);

    void perfSampleStart(String placement, int type, Map<String, ?> userData);

    void setCustomProperties(Map<String, Object> properties);

    void setEATargetedMarketing(boolean targetedMarketing);

    void setUserIdentifier(String userId);

    void shortcircuitEATargetedMarketingOff();

    void userAgedUp();
}
