package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config: getInstance() is the shared instance, setDefaultsAsync(xmlRes) sets the in-app
 * defaults from an XML resource (&lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...),
 * setConfigSettingsAsync(settings) and g() (a call left under its shortened name) do nothing, fetchAndActivate()
 * fetches and activates, getAll() answers every key with its value and source, getBoolean/getDouble/getString(key)
 * answer a value as boolean, number or string. There is no server: each fetch succeeds with no remote values, so
 * values come from the defaults, or are static (false, 0, "") when absent.
 */
public class FirebaseRemoteConfig
{
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final String TAG = "RemoteConfig";
    private static final List<String> TRUE = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private Map<String, String> defaults = new HashMap<String, String>();

    private FirebaseRemoteConfig(Context context)
    {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null) {
            try {
                // The service finds the application by itself; the app passes no context.
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                instance = new FirebaseRemoteConfig(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with the entries of the XML resource; a missing resource leaves none. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId)
    {
        // Reads the XML at once on the calling thread and returns a task that is already complete,
        // whereas the library finishes setting defaults in the background.
        Map<String, String> read = new HashMap<String, String>();
        try {
            XmlResourceParser xml = context.getResources().getXml(resourceId);
            try {
                String tag = null, key = null, value = null;
                for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                    if (e == XmlPullParser.START_TAG) {
                        tag = xml.getName();
                    } else if (e == XmlPullParser.TEXT) {
                        if ("key".equals(tag))
                            key = xml.getText().trim();
                        else if ("value".equals(tag))
                            value = xml.getText();
                    } else if (e == XmlPullParser.END_TAG) {
                        tag = null;
                        if ("entry".equals(xml.getName())) {
                            if (key != null)
                                read.put(key, value == null ? "" : value);
                            key = value = null;
                        }
                    }
                }
            } finally {
                xml.close();
            }
        } catch (Resources.NotFoundException | java.io.IOException | org.xmlpull.v1.XmlPullParserException e) {
            Log.w(TAG, "No defaults read from resource " + resourceId, e);
        }
        defaults = read;
        return Tasks.forResult(null);
    }

    public void g()
    {
    }

    public Task<Boolean> fetchAndActivate()
    {
        // Nothing new was fetched, so activation changes nothing.
        return Tasks.forResult(false);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll()
    {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<String, FirebaseRemoteConfigValue>();
        for (Map.Entry<String, String> entry : defaults.entrySet())
            all.put(entry.getKey(), new Value(entry.getValue()));
        return all;
    }

    public synchronized boolean getBoolean(String key)
    {
        String value = defaults.get(key);
        return value != null && TRUE.contains(value.toLowerCase());
    }

    public synchronized double getDouble(String key)
    {
        String value = defaults.get(key);
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized String getString(String key)
    {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    private static class Value implements FirebaseRemoteConfigValue
    {
        private final String value;

        Value(String value)
        {
            this.value = value;
        }

        // Every value here is a default: nothing is fetched.
        public int getSource()
        {
            return VALUE_SOURCE_DEFAULT;
        }

        public String asString()
        {
            return value;
        }
    }
}
