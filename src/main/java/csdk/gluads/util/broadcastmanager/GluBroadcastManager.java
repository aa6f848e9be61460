/*
 * Wraps LocalBroadcastManager for a single subscriber. subscribe wraps that subscriber in one
 * receiver per filter and records each receiver. unsubscribe unregisters exactly those receivers
 * and forgets them. isSupported probes for the androidx class by name, so a caller can avoid this
 * class when the library is absent.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * In-process broadcasts through LocalBroadcastManager. Each instance keeps its own receivers, so
 * getInstance gives a new one to every subscriber and unsubscribe removes only that one's.
 */
public class GluBroadcastManager implements IBroadcastManger {
    private final Context mContext;
    /**
     * Guarded by the instance lock, which both subscribe and unsubscribe take.
     */
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();

    private GluBroadcastManager(Context context) {
        mContext = context;
    }

    public static boolean isSupported() {
        try {
            // Looking the class up by name turns a missing library into a ClassNotFoundException
            // here.
            Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static GluBroadcastManager getInstance(Context context) {
        return new GluBroadcastManager(context);
    }

    @Override
    public synchronized void subscribe(final ISubscriber subscriber, Collection<IntentFilter> filters) {
        for (IntentFilter filter : filters) {
            // Each filter gets its own receiver, so an intent that matches two filters is
            // delivered to the subscriber twice.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Passes this manager rather than the receiver, so the subscriber can call
                    // unsubscribe on it.
                    subscriber.onReceive(GluBroadcastManager.this, intent);
                }
            };
            // LocalBroadcastManager.getInstance returns the one process-wide manager, so every
            // GluBroadcastManager registers with the same delivery mechanism.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
            mReceivers.add(receiver);
        }
    }

    @Override
    public synchronized void unsubscribe() {
        for (BroadcastReceiver receiver : mReceivers) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        }
        // Clearing the list lets the instance be subscribed again, and makes a second unsubscribe
        // do nothing.
        mReceivers.clear();
    }
}
