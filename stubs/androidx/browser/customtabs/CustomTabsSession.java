package androidx.browser.customtabs;

import android.content.ComponentName;

/**
 * Stand-in for AndroidX Browser's CustomTabsSession (an AAR that Maven Central does not serve): a session with
 * the browser's Custom Tabs service; a tab opened with it goes to that browser.
 */
public final class CustomTabsSession
{
    /**
     * Keeps only the component, with no service binder or callback.
     */
    private final ComponentName mComponentName;

    CustomTabsSession(ComponentName componentName)
    {
        mComponentName = componentName;
    }

    ComponentName getComponentName()
    {
        return mComponentName;
    }
}
