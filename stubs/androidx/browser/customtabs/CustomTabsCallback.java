package androidx.browser.customtabs;

/**
 * Stand-in for AndroidX Browser's CustomTabsCallback (an AAR that Maven Central does not serve): what a
 * session tells its owner about the tab. No browser reports here, so it has nothing to override.
 */
public class CustomTabsCallback
{
    /**
     * Lacks the library's overridable callbacks, such as onNavigationEvent.
     */
    public CustomTabsCallback()
    {
    }
}
