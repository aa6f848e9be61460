/*
 * Static helpers that put a fixed event name and a leading name pair in front of the caller's
 * key/value pairs. They log at info level, or at error level for the error variants.
 */
package csdk.gluads.util.log;

/**
 * The fixed log events about SDK and component set-up; the SDK or component name comes first.
 */
public final class YLoggers {
    private YLoggers() {}

    /**
     * For example, sdkVersion(log, "X", "2") logs "SDK.VERSION sdk=X v=2".
     */
    public static void sdkVersion(YLogger log, String sdk, String version) {
        log.i("SDK.VERSION", "sdk", sdk, "v", version);
    }

    public static void sdkConfiguration(YLogger log, String sdk, Object... keyValues) {
        // The merged array is passed as the whole varargs argument, so YLogger sees the pairs flat
        // rather than nested.
        log.i("SDK.CONFIGURATION", prepend("sdk", sdk, keyValues));
    }

    public static void sdkConfigurationError(YLogger log, String sdk, Object... keyValues) {
        log.e("SDK.CONFIGURATION.ERROR", prepend("sdk", sdk, keyValues));
    }

    public static void componentConfiguration(YLogger log, String component, Object... keyValues) {
        log.i("COMPONENT.CONFIGURATION", prepend("component", component, keyValues));
    }

    public static void componentConfigurationError(YLogger log, String component, Object... keyValues) {
        log.e("COMPONENT.CONFIGURATION.ERROR", prepend("component", component, keyValues));
    }

    /**
     * Builds a new array two slots longer; for example, "sdk", "X" and {"id", 1} give {"sdk", "X",
     * "id", 1}. keyValues must not be null.
     */
    private static Object[] prepend(String key, Object value, Object[] keyValues) {
        Object[] all = new Object[keyValues.length + 2];
        all[0] = key;
        all[1] = value;
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        return all;
    }
}
