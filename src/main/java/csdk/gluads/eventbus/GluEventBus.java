/*
 * Abstract front for a server event bus, with a forwarding implementation and a disconnected one
 * that drops publishes. SHARED is chosen at class load: if the server bus classes are missing
 * (NoClassDefFoundError), the disconnected bus is used. Outgoing events are Event objects, which
 * also act as read-only four-key maps. Incoming server maps are rebuilt into Event before they
 * reach an IEventHandler.
 */
package csdk.gluads.eventbus;

import android.util.Log;

import androidx.annotation.NonNull;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public abstract class GluEventBus {

    /**
     * The event data has channel
     */
    private static final String EVT_CHANNEL = "channel";
    /**
     * The event data has action
     */
    private static final String EVT_ACTION = "action";
    /**
     * The event data has sender
     */
    private static final String EVT_SENDER = "sender";
    /**
     * The event data has data
     */
    private static final String EVT_DATA = "data";
    /**
     * Must stay above SHARED: static fields initialize in textual order, and createEventBus may
     * return this field, which would still be null if declared later.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

    public static final GluEventBus SHARED = createEventBus();
    /**
     * Depends on SHARED being set; for the disconnected bus the token is the bus itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();
    private static final Set<String> KEYS = createKeys();

    protected abstract Object globalToken();

    private static GluEventBus createEventBus() {
        // Only NoClassDefFoundError falls back; any other failure propagates from static
        // initialization.
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError err) {
            return DISCONNECTED;
        }
    }

    private static Set<String> createKeys() {
        Set<String> keys = new HashSet<>();
        keys.add(EVT_CHANNEL);
        keys.add(EVT_ACTION);
        keys.add(EVT_SENDER);
        keys.add(EVT_DATA);
        return Collections.unmodifiableSet(keys);
    }

    public abstract void publish(Object token, Event glEvent);

    public abstract boolean isConnected();

    public abstract Object subscribe(Object token, String handlerId,
                                     Collection<String> channels,
                                     IEventHandler handler);

    public abstract void unsubscribe(Object token);

    public interface IEventHandler {

        void handleEvent(GluEventBus eventBus, Object sender, String handlerId,
                         Event glEvent) throws Exception;

    }

    private static class DisconnectedEventBus extends GluEventBus {

        protected Object globalToken() {
            return this;
        }

        public boolean isConnected() {
            return false;
        }

        public void publish(Object token, Event glEvent) {
        }

        public Object subscribe(Object token, String handlerId,
                                Collection<String> channels,
                                IEventHandler handler) {
            if (handler != null) {
                try {
                    handler.handleEvent(this, token, handlerId,
                            new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception err) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", err);
                }
            }
            return null;
        }

        public void unsubscribe(Object subsId) {
        }

    }

    private static class RealEventBus extends GluEventBus {

        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        public boolean isConnected() {
            return true;
        }

        public void publish(Object token, Event glEvent) {
            mEventBus.publish(token, glEvent);
        }

        public Object subscribe(Object token,
                                String handlerId,
                                Collection<String> channels,
                                IEventHandler handler) {
            IServerEventHandler serverHandler = null;
            if (handler != null) {
                // A null handler subscribes with a null server handler. A null server event
                // reaches the handler as a null Event. The casts fail with ClassCastException if
                // the map holds other types.
                serverHandler = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object subscriberId, String handlerId,
                                            Map<String, Object> serverEvent) throws Exception {
                        Event glEvent = null;
                        if (serverEvent != null) {
                            glEvent = new Event();
                            glEvent.channel = (String) serverEvent.get(EVT_CHANNEL);
                            glEvent.action = (String) serverEvent.get(EVT_ACTION);
                            glEvent.sender = (String) serverEvent.get(EVT_SENDER);
                            //noinspection unchecked
                            glEvent.data = (Map<String, Object>) serverEvent.get(EVT_DATA);
                        }
                        handler.handleEvent(RealEventBus.this, subscriberId, handlerId, glEvent);
                    }
                };
            }
            return mEventBus.subscribe(token, handlerId, channels, serverHandler);
        }

        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }
    }


    /**
     * The keys are always channel, action, sender and data, even when values are null, so size is
     * 4 and isEmpty is false. Mutating map methods throw UnsupportedOperationException; set the
     * public fields instead.
     */
    public static class Event implements Map<String, Object> {

        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        public boolean containsKey(Object aKey) {
            return KEYS.contains(aKey);
        }

        public boolean containsValue(Object aValue) {
            // Searches the four field values, so null matches whenever any field is null.
            return values().contains(aValue);
        }

        @NonNull
        public Set<Entry<String, Object>> entrySet() {
            // A fresh set on each call. Its entries are immutable, so the event cannot be changed
            // through it.
            Set<Entry<String, Object>> entries = new HashSet<>();
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return entries;
        }

        public Object get(Object aKey) {
            // A null or unknown key returns null, just like a field that holds null.
            if (aKey == null) {
                return null;
            } else if (aKey.equals(EVT_CHANNEL)) {
                return channel;
            } else if (aKey.equals(EVT_ACTION)) {
                return action;
            } else if (aKey.equals(EVT_SENDER)) {
                return sender;
            } else if (aKey.equals(EVT_DATA)) {
                return data;
            } else {
                return null;
            }
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        @NonNull
        public Set<String> keySet() {
            // The shared unmodifiable key set, identical for every event.
            return KEYS;
        }

        public Object put(String aKey, Object aValue) {
            throw new UnsupportedOperationException();
        }

        public void putAll(@NonNull Map<? extends String, ?> anotherMap) {
            throw new UnsupportedOperationException();
        }

        public Object remove(Object aKey) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return keySet().size();
        }

        @NonNull
        public Collection<Object> values() {
            // A fixed-size list in the order channel, action, sender, data.
            return Arrays.asList((Object) channel, action, sender, data);
        }
    }

}
