package com.nordanix.plugins.gluanalytics.util;

import android.util.Log;

/** Logs an event name followed by key=value pairs, e.g. "ID.REVID.SET revID=R1 synced=true". */
public class YLogger {
    private final String mTag;

    private YLogger(String tag) {
        mTag = tag;
    }

    public static YLogger create(Class<?> owner) {
        return new YLogger(owner.getSimpleName());
    }

    public void e(String event, Object... keyValues) {
        Log.e(mTag, format(event, keyValues));
    }

    public void i(String event, Object... keyValues) {
        Log.i(mTag, format(event, keyValues));
    }

    public void v(String event, Object... keyValues) {
        Log.v(mTag, format(event, keyValues));
    }

    /** A last key without a value is written alone. */
    private static String format(String event, Object... keyValues) {
        StringBuilder line = new StringBuilder(event);
        for (int i = 0; i < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]);
            if (i + 1 < keyValues.length) {
                line.append('=').append(keyValues[i + 1]);
            }
        }
        return line.toString();
    }
}
