package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics: logEvent, setAnalyticsCollectionEnabled, setUserId and setUserProperty. Nothing is
 * sent anywhere: the instance keeps what it was given.
 */
public final class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();
    private final Map<String, String> userProperties = new HashMap<String, String>();
    private boolean collectionEnabled = true;
    private String userId;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params)
    {
        // Recorded even while collection is disabled; Firebase Analytics logs nothing then.
        events.add(new Pair<String, Bundle>(name, params));
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(String id)
    {
        userId = id;
    }

    public synchronized void setUserProperty(String name, String value)
    {
        userProperties.put(name, value);
    }

    /** The events logged so far, oldest first, each with its parameters. */
    public synchronized List<Pair<String, Bundle>> getEvents()
    {
        return new ArrayList<Pair<String, Bundle>>(events);
    }

    public synchronized boolean isCollectionEnabled()
    {
        return collectionEnabled;
    }

    public synchronized String getUserId()
    {
        return userId;
    }

    public synchronized Map<String, String> getUserProperties()
    {
        return new HashMap<String, String>(userProperties);
    }
}
