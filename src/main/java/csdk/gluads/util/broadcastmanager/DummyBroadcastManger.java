/*
 * No-op IBroadcastManger shared through one instance, since it holds no state; subscribers passed
 * to it are never called.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.IntentFilter;

import java.util.Collection;

/**
 * Delivers nothing; used where in-process broadcasts are not available.
 */
public class DummyBroadcastManger implements IBroadcastManger {
    public static final DummyBroadcastManger INSTANCE = new DummyBroadcastManger();

    @Override
    public void subscribe(ISubscriber subscriber, Collection<IntentFilter> filters) {
    }

    @Override
    public void unsubscribe() {
    }
}
