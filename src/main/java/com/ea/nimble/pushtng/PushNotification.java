/*
 * Holds at most one push service, set by the game. The field is volatile, so a token update on
 * another thread sees the service once it is set.
 */
package com.ea.nimble.pushtng;

import com.ea.eadp.pushnotification.services.IPushService;

/**
 * The push notification component: the push service the game has started, to which a new FCM
 * token goes.
 */
public class PushNotification
{
    private static final PushNotification s_instance = new PushNotification();

    private volatile IPushService m_pushService = null;

    public static PushNotification getComponent()
    {
        return s_instance;
    }

    public void setPushService(IPushService pushService)
    {
        m_pushService = pushService;
    }

    /** Registers the device again with the new token; nothing to do before a push service starts. */
    public void updateToken(String token)
    {
        // Read once into a local, so a service swapped meanwhile cannot become null between the
        // check and the call.
        IPushService pushService = m_pushService;
        if (pushService != null)
        {
            // A token that arrives before setPushService is dropped, not kept for later.
            pushService.updateToken(token);
        }
    }
}
