package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for AndroidX's LocalBroadcastManager (an AAR that Maven Central does not serve): broadcasts stay in
 * this process and reach each registered receiver whose filter matches, on the main looper.
 */
public final class LocalBroadcastManager
{
    private static LocalBroadcastManager s_instance;

    private final Context appContext;
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<BroadcastReceiver, List<IntentFilter>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager(Context context)
    {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        if (s_instance == null)
            s_instance = new LocalBroadcastManager(context.getApplicationContext());
        return s_instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        List<IntentFilter> filters = receivers.get(receiver);
        if (filters == null)
            receivers.put(receiver, filters = new ArrayList<IntentFilter>());
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver)
    {
        receivers.remove(receiver);
    }

    /** Queues the intent for every matching receiver; false when none matches. */
    public synchronized boolean sendBroadcast(final Intent intent)
    {
        final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        for (Map.Entry<BroadcastReceiver, List<IntentFilter>> e : receivers.entrySet())
            for (IntentFilter filter : e.getValue())
                if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                {
                    targets.add(e.getKey());
                    break;
                }
        if (targets.isEmpty())
            return false;
        // A receiver unregistered after this send but before the posted task runs still gets the
        // intent in this stub, unlike AndroidX, which skips receivers unregistered by delivery
        // time.
        mainHandler.post(new Runnable() {
            public void run() {
                for (BroadcastReceiver receiver : targets)
                    receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
