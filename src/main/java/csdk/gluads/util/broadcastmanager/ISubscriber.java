/*
 * Callback for a matched intent; it is given the manager that delivered the intent.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.Intent;

public interface ISubscriber {
    void onReceive(IBroadcastManger broadcaster, Intent intent);
}
