/*
 * Static logging front. Every helper resolves a tag, formats the text only when arguments are
 * given, and hands it to android.util.Log.println at a fixed priority. The S-suffixed helpers take
 * the tag as a string directly. The FUNC helpers log the calling method's name, read from the
 * current thread's stack.
 */
package com.ea.nimble;

/**
 * The framework's log. Each line is tagged with its source: a LogSource's title, a class's simple
 * name, a string, or else the class of the object passed.
 */
public class Log {
    public static class Helper {
        public static void LOGV(Object source, String format, Object... args) {
            write(android.util.Log.VERBOSE, tag(source), format, args);
        }

        public static void LOGD(Object source, String format, Object... args) {
            write(android.util.Log.DEBUG, tag(source), format, args);
        }

        public static void LOGI(Object source, String format, Object... args) {
            write(android.util.Log.INFO, tag(source), format, args);
        }

        public static void LOGW(Object source, String format, Object... args) {
            write(android.util.Log.WARN, tag(source), format, args);
        }

        public static void LOGE(Object source, String format, Object... args) {
            write(android.util.Log.ERROR, tag(source), format, args);
        }

        public static void LOGDS(String title, String format, Object... args) {
            write(android.util.Log.DEBUG, title, format, args);
        }

        public static void LOGIS(String title, String format, Object... args) {
            write(android.util.Log.INFO, title, format, args);
        }

        public static void LOGWS(String title, String format, Object... args) {
            write(android.util.Log.WARN, title, format, args);
        }

        public static void LOGES(String title, String format, Object... args) {
            write(android.util.Log.ERROR, title, format, args);
        }

        /** Entry of a method: logs the calling method's name. */
        public static void LOGFUNC(Object source) {
            // Logged at VERBOSE as the caller's name followed by empty parentheses, for example
            // start().
            write(android.util.Log.VERBOSE, tag(source), caller() + "()");
        }

        /**
         * Same output as LOGFUNC.
         */
        public static void LOGPUBLICFUNC(Object source) {
            write(android.util.Log.VERBOSE, tag(source), caller() + "()");
        }

        public static void LOGPUBLICFUNCS(String title) {
            write(android.util.Log.VERBOSE, title, caller() + "()");
        }
    }

    /**
     * The checks run in this order, so an object that is a LogSource is always tagged by its
     * title. Null gives "Nimble". Any other object gives its class's full name, not the simple
     * name used when a Class itself is passed.
     */
    private static String tag(Object source) {
        if (source instanceof LogSource) {
            return ((LogSource) source).getLogSourceTitle();
        }
        if (source instanceof Class) {
            return ((Class<?>) source).getSimpleName();
        }
        if (source instanceof String) {
            return (String) source;
        }
        return source == null ? "Nimble" : source.getClass().getName();
    }

    private static String caller() {
        // [0] getStackTrace, [1] caller(), [2] LOG...FUNC..., [3] the method that logs.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Falls back to "?" when the stack is too shallow to hold the logging method.
        return stack.length > 3 ? stack[3].getMethodName() : "?";
    }

    private static void write(int priority, String tag, String format, Object... args) {
        // Much text passed in is already built and may hold '%', so it is formatted only when
        // arguments are given.
        String message = args.length > 0 ? String.format(format, args) : format;
        // String.valueOf turns a null text into the string "null" before println gets it.
        android.util.Log.println(priority, tag, String.valueOf(message));
    }
}
