/*
 * subscribe registers a subscriber for intents that match any of the filters; unsubscribe drops
 * every registration made through that manager.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.IntentFilter;

import java.util.Collection;

public interface IBroadcastManger {
    void subscribe(ISubscriber subscriber, Collection<IntentFilter> filters);

    void unsubscribe();
}
