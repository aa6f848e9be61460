package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics: keeps the log lines, custom keys, user id and collection flag it is given;
 * no report is sent anywhere. Its public methods are also looked up by name (reflection) by the ads code.
 */
public class FirebaseCrashlytics
{
    private static FirebaseCrashlytics instance;

    private final List<String> logs = new ArrayList<String>();
    private final Map<String, String> customKeys = new HashMap<String, String>();
    private boolean collectionEnabled;
    private String userId;

    private FirebaseCrashlytics()
    {
    }

    public static synchronized FirebaseCrashlytics getInstance()
    {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
    }

    /**
     * Keeps every message with no size cap and sends nothing, unlike Crashlytics, which keeps a
     * bounded log for the next crash report.
     */
    public synchronized void log(String message)
    {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value)
    {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier)
    {
        userId = identifier;
    }

    public synchronized boolean isCrashlyticsCollectionEnabled()
    {
        return collectionEnabled;
    }

    public synchronized List<String> getLogs()
    {
        return new ArrayList<String>(logs);
    }

    public synchronized Map<String, String> getCustomKeys()
    {
        return new HashMap<String, String>(customKeys);
    }

    public synchronized String getUserId()
    {
        return userId;
    }
}
