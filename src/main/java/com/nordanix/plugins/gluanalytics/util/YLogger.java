/*
 * Builds loggers tagged with the owner's simple class name and adds a verbose level to the
 * inherited structured format.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.util.Log;

/**
 * The ads tree's structured log lines ("ID.REVID.SET revID=R1 synced=true"), named by the owning
 * class, with verbose lines too.
 */
public class YLogger extends csdk.gluads.util.log.YLogger {
    private YLogger(String tag) {
        super(tag);
    }

    public static YLogger create(Class<?> owner) {
        return new YLogger(owner.getSimpleName());
    }

    public void v(String event, Object... keyValues) {
        // Uses the parent's mTag and format, so verbose lines match the other levels.
        Log.v(mTag, format(event, keyValues));
    }
}
