/*
 * Tokens identify publishers and subscriptions: subscribe returns the token that unsubscribe later
 * takes, and globalToken is the bus's own token.
 */
package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

/**
 * Publish/subscribe by channel. An event is a map of "channel", "action", "sender" and "data".
 */
public interface IServerEventBus {
    Object globalToken();

    void publish(Object token, Map<String, Object> event);

    Object subscribe(Object token, String handlerId, Collection<String> channels, IServerEventHandler handler);

    void unsubscribe(Object token);
}
