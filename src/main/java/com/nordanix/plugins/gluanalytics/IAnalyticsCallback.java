/*
 * Callbacks from analytics to its owner: identifiers at init, teardown, targeted-ads and user-ID
 * changes, session renewal, recorded update requests and the push token.
 */
package com.nordanix.plugins.gluanalytics;

/** What analytics reports back to its owner (the event-bus handler). */
public interface IAnalyticsCallback {
    void onInit(String id, String source, String revId, String gaid, String androidId, String appSetId);

    void onDestroy();

    void internalTargetedAdsChanged(boolean isTargetedAdEnabled);

    void onUserIdChanged(String userId, String revId);

    void onUpdateSessionId();

    void recordAnalyticsRequest(String association, String fieldName, String mapKeyName, String fieldType, String fieldValue, String writeOperation, String requestId);

    void setPushToken(String pushToken);
}
