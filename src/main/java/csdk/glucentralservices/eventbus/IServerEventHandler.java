/*
 * ServerEventBus logs an exception thrown by a handler and keeps delivering to the other handlers.
 */
package csdk.glucentralservices.eventbus;

import java.util.Map;

public interface IServerEventHandler {
    void handleEvent(IServerEventBus eventBus, Object subscriberId, String handlerId, Map<String, Object> event) throws Exception;
}
