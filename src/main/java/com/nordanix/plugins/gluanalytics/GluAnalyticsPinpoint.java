/*
 * Bridges bus events to pinpoint attributes. The constructor subscribes this handler to the
 * pinpoint channel at once, handleEvent forwards each matching action to
 * internal_pinpointAttribute, and destroy unsubscribes.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Collections;

/**
 * Marketing attributes from the bus: "setAttribute" {name, value, userID, data} and "logEvent"
 * {name, userID, data} on "#csdk.gluAnalytics.pinpoint" become mkt records in the PPS stream.
 */
public class GluAnalyticsPinpoint implements GluEventBus.IEventHandler {
    private static final String CHANNEL_PINPOINT = "#csdk.gluAnalytics.pinpoint";

    private final GluEventBus mEventBus;
    private final IAnalytics mAnalytics;
    /**
     * Subscription token; it is null after destroy, which makes a second destroy a no-op.
     */
    private Object mToken;

    public GluAnalyticsPinpoint(GluEventBus eventBus, IAnalytics analytics) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, "@csdk.gluAnalytics.pinpoint", Collections.singletonList(CHANNEL_PINPOINT), this);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String handlerId, GluEventBus.Event event) {
        // Both actions use name and userID, so they are read up front; any other action is
        // ignored.
        String name = ConfigUtil.getString(event.data, "name");
        String userId = ConfigUtil.getString(event.data, "userID");
        if ("setAttribute".equals(event.action)) {
            mAnalytics.internal_pinpointAttribute(name, ConfigUtil.getString(event.data, "value"), userId, ConfigUtil.getMap(event.data, "data"));
        } else if ("logEvent".equals(event.action)) {
            // logEvent reuses the attribute path: the fixed name "event" takes the attribute slot
            // and the event name becomes the value, so {name: "level_up"} is stored as
            // event=level_up.
            mAnalytics.internal_pinpointAttribute("event", name, userId, ConfigUtil.getMap(event.data, "data"));
        }
    }

    public void destroy() {
        if (mToken != null) {
            mEventBus.unsubscribe(mToken);
            mToken = null;
        }
    }
}
