/*
 * Static helpers that send trace, warning and error messages to Log.v, Log.w and Log.e, all under
 * a tag chosen by tag.
 */
package com.ea.ironmonkey;

import android.util.Log;

/** The engine's log calls, written to android.util.Log; the tag is a given String, or the caller's class name. */
public final class Logging
{
    private static String tag(Object who)
    {
        // A String argument is used as the tag itself; any other object gives its class's full
        // name, so passing a TextInputView gives com.ea.ironmonkey.textinputview.TextInputView. A
        // null argument throws NullPointerException.
        return who instanceof String ? (String) who : who.getClass().getName();
    }

    public static void IM_TRACE(Object who, String message) { Log.v(tag(who), message); }
    public static void IM_WARN(Object who, String message) { Log.w(tag(who), message); }
    public static void IM_ERROR(Object who, String message) { Log.e(tag(who), message); }
}
