package com.ea.eadp.pushnotification.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.annotations.Expose;

/**
 * Request body for one tracking call: the state as the event name, plus flat string parameters.
 */
class TrackingEvent
{
    @Expose
    private final String name;
    @Expose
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
        // The 'Z' is a literal, which is only right because the formatter is set to UTC on the
        // next line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        parameters.put("timestamp", sdf.format(new Date()));
    }
}
