package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for AndroidX Browser's CustomTabsClient (an AAR that Maven Central does not serve): the client of a
 * browser's Custom Tabs service, bound through the service's action in the browser's package.
 */
public class CustomTabsClient
{
    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private final IBinder mService;
    private final ComponentName mComponentName;

    CustomTabsClient(IBinder service, ComponentName componentName)
    {
        mService = service;
        mComponentName = componentName;
    }

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection)
    {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        if (packageName != null)
            intent.setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    /** True when the service is there to warm the browser up. */
    public boolean warmup(long flags)
    {
        // Only pings the binder and ignores flags; the library sends the service a warmup request.
        return mService != null && mService.pingBinder();
    }

    public CustomTabsSession newSession(CustomTabsCallback callback)
    {
        // Ignores callback; the library registers it with the service.
        return new CustomTabsSession(mComponentName);
    }
}
