package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for AndroidX Browser's CustomTabsServiceConnection (an AAR that Maven Central does not serve): the
 * connection to a browser's Custom Tabs service, handing its owner a client once connected.
 */
public abstract class CustomTabsServiceConnection implements ServiceConnection
{
    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // Passes the raw binder on; the library wraps it as the service interface.
        onCustomTabsServiceConnected(name, new CustomTabsClient(service, name));
    }
}
