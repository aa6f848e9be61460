/*
 * Formats an event name and alternating keys and values into one line, then writes it at the
 * chosen android.util.Log level under the tag fixed at construction.
 */
package csdk.gluads.util.log;

import android.util.Log;

/**
 * Structured log lines on android.util.Log: the event, then its key=value pairs.
 */
public class YLogger {
    protected final String mTag;

    /**
     * The constructor is protected, so instances come from YLoggerFactory or from subclasses.
     */
    protected YLogger(String tag) {
        mTag = tag;
    }

    public void d(String event, Object... keyValues) {
        Log.d(mTag, format(event, keyValues));
    }

    public void i(String event, Object... keyValues) {
        Log.i(mTag, format(event, keyValues));
    }

    public void w(String event, Object... keyValues) {
        Log.w(mTag, format(event, keyValues));
    }

    public void e(String event, Object... keyValues) {
        Log.e(mTag, format(event, keyValues));
    }

    /**
     * A trailing key without a value is written alone.
     */
    protected static String format(String event, Object[] keyValues) {
        // String.valueOf makes a null event print as "null" instead of throwing.
        StringBuilder line = new StringBuilder(String.valueOf(event));
        // A null varargs array, as from passing (Object[]) null, yields the event alone.
        if (keyValues != null) {
            // Steps by two through keys and values; for example, "LOAD" with {"id", 5, "late"}
            // gives "LOAD id=5 late".
            for (int i = 0; i < keyValues.length; i += 2) {
                line.append(' ').append(keyValues[i]);
                if (i + 1 < keyValues.length) {
                    line.append('=').append(keyValues[i + 1]);
                }
            }
        }
        return line.toString();
    }
}
