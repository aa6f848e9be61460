package com.ea.nimble;

import android.app.Activity;

/**
 * Provides access to application states.
 */
public class ApplicationEnvironment {
    /**
     * Notification for age compliance refresh event.
     */
    public final static String NOTIFICATION_AGE_COMPLIANCE_REFRESHED = "nimble.notification.age_compliance_refreshed";

    /**
     * The device's unique Google Android Identifier.
     *
     * The property is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_GAID = "gaid";

    /**
     * True if user opted-out on sharing advertising ID. False otherwise.
     *
     * The property is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_LIMIT_AD_TRACKING = "limitAdTracking";

    /**
     * The device's Android Identifier.
     *
     * The property is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_ANDROID_ID = "androidId";

    /**
     * The platform identifier is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_PLATFORM = "platform";

    /**
     * The device's system name is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_SYSTEM_NAME = "systemName";

    /**
     * The version of the system is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_SYSTEM_VERSION = "systemVersion";

    /**
     * The country code is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_COUNTRY_CODE = "countryCode";

    /**
     * The device manufacturer is value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_MANUFACTURER = "deviceManufacturer";

    /**
     * The device brand is value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_BRAND = "deviceBrand";

    /**
     * The model of the device is value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_MODEL = "deviceModel";

    /**
     * The codename of the device is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_CODENAME = "deviceCodename";

    /**
     * The product is value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_PRODUCT = "deviceProduct";

    /**
     * The memory installed in the device is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_MEMORY = "deviceMemory";

    /**
     * The abis available on the device is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_ABIS = "deviceAbis";

    /**
     * The chipset name of the device is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_CPU_CHIPSET = "cpuChipset";

    /**
     * The number of CPU cores in the device is a value of type <code>int</code>.
     */
    public final static String NIMBLE_PARAMETER_CPU_CORE_COUNT = "cpuCoreCount";

    /**
     * The pixel density of the device is a value of type <code>float</code>.
     */
    public final static String NIMBLE_PARAMETER_DISPLAY_DENSITY = "displayDensity";

    /**
     * The width of the screen in pixels is a value of type <code>int</code>.
     */
    public final static String NIMBLE_PARAMETER_DISPLAY_WIDTH = "displayWidth";

    /**
     * The height of the screen in pixels is a value of type <code>int</code>.
     */
    public final static String NIMBLE_PARAMETER_DISPLAY_HEIGHT = "displayHeight";

    /**
     * The language the device is set to is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_LANGUAGE = "deviceLanguage";

    /**
     * All available locales on the device is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_DEVICE_LOCALE = "deviceLocale";

    /**
     * The Facebook attribution id is a value of type <code>java.lang.String</code>.
     */
    public final static String NIMBLE_PARAMETER_FB_ATTR_ID = "fbAttrId";

    /**
     * The attribution data is a value of type <code>java.util.Map&lt;java.lang.String, java.lang.String&gt;</code>.
     */
    public final static String NIMBLE_PARAMETER_ATTRIBUTION_DATA = "attributionData";

    /**
     * Identifier of the application environment component. The parameter keys above are always
     * strings. The types in their comments describe the values stored under those keys, not the
     * keys themselves.
     */
    public static final String COMPONENT_ID = "com.ea.nimble.applicationEnvironment";

    /**
     * Goes through BaseCore.getInstance() on every call rather than caching the result, so it
     * always returns whatever instance BaseCore currently holds.
     */
    public static IApplicationEnvironment getComponent()
    {
        return BaseCore.getInstance().getApplicationEnvironment();
    }

    /**
     * Check whether the main application is currently running.
     *
     * @return True if the main application is running, false otherwise.
     */
    public static boolean isMainApplicationRunning() {
        // Answered by a static on ApplicationEnvironmentImpl rather than by the component
        // instance, so callers need no component reference.
        return ApplicationEnvironmentImpl.isMainApplicationRunning();
    }

    /**
     * Check whether the main application is currently active.
     *
     * @return True if the main application is active, false otherwise.
     */
    public static boolean isMainApplicationActive() {
        return ApplicationEnvironmentImpl.isMainApplicationActive();
    }

    /**
     * Get the main application's current activity reference.
     *
     * @return The activity reference of the main application.
     */
    public static Activity getCurrentActivity() {
        // This class holds no activity reference of its own. The value comes from
        // ApplicationEnvironmentImpl's static state.
        return ApplicationEnvironmentImpl.getCurrentActivity();
    }

    /**
     * Set the main application's current activity reference.
     *
     * @param activity The activity reference of the main application.
     */
    public static void setCurrentActivity(final Activity activity){
        // Stored in ApplicationEnvironmentImpl's static state, so every caller of
        // getCurrentActivity shares the reference set here.
        ApplicationEnvironmentImpl.setCurrentActivity(activity);
    }
}
