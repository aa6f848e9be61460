package com.ea.eadp.pushnotification.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import v3.SerializedField;

/**
 * Request body for one tracking call: the state as the event name, plus flat string parameters.
 */
class TrackingEvent
{
    @SerializedField
    private final String name;
    @SerializedField
    private final Map<String, String> parameters;

    public TrackingEvent(String pushId, String deviceType, String state, String deviceId)
    {
        // The tracked state becomes the event name and is not repeated among the parameters.
        name = state;
        parameters = new HashMap<String, String>();
        parameters.put("pushId", pushId);
        parameters.put("pnType", deviceType);
        parameters.put("deviceType", "android");
        parameters.put("deviceIdentifier", deviceId);

        // Add the time the state was tracked
        String dateString;
        // The 'Z' is a literal, which is only right because the formatter is set to UTC on the
        // next line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateString = sdf.format(new Date());
        parameters.put("timestamp", dateString);
    }
}
