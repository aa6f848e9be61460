/*
 * Puts an optional central-services event bus behind one abstract API. At class load, SHARED
 * becomes either a bus that forwards every call to that library, or, when the library's classes
 * are absent, a disconnected bus that drops publishes. Events travel as Event, a read-only Map
 * over four fields. Each subscriber's handler is wrapped so that incoming maps reach it rebuilt as
 * Event objects. Static fields initialise in textual order, so KEYS, DISCONNECTED, SHARED and
 * GLOBAL_TOKEN must keep their relative order.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public abstract class GluEventBus {
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * Every Event uses this set for containsKey, keySet and size, and it is filled before any
     * Event can exist. It holds four distinct strings, so every Event's size() is 4 and isEmpty()
     * is false.
     */
    @NonNull
    private static final Set<String> KEYS = createKeys();

    /**
     * Must be declared before SHARED. createEventBus may return this field while SHARED is being
     * initialised, and with the order swapped it would still be null at that point.
     */
    @NonNull
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

    @NonNull
    public static final GluEventBus SHARED =
            createEventBus();

    /**
     * Read from SHARED once at class load. It is the disconnected bus itself when the library is
     * missing, and otherwise the underlying bus's global token.
     */
    @NonNull
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    @NonNull
    private static GluEventBus createEventBus() {
        // When the central-services classes cannot be resolved, the JVM throws
        // NoClassDefFoundError here. That case falls back to the disconnected bus instead of
        // failing this class's initialisation.
        try {
            return new RealEventBus(ServerEventBus.getShared());
        } catch (NoClassDefFoundError ignore) {
            return DISCONNECTED;
        }
    }

    @NonNull
    private static Set<String> createKeys() {
        final Set<String> keys = new HashSet<>();
        keys.add(EVT_CHANNEL);
        keys.add(EVT_ACTION);
        keys.add(EVT_SENDER);
        keys.add(EVT_DATA);
        return keys;
    }

    @NonNull
    protected abstract Object globalToken();
    public abstract boolean isConnected();
    public abstract void publish(@NonNull final Object sender, @NonNull final Event event);
    @Nullable
    public abstract Object subscribe(@NonNull final Object owner, @NonNull final String handlerId, @Nullable final Collection<String> channels, @Nullable final IEventHandler handler);
    public abstract void unsubscribe(@NonNull final Object token);

    /**
     * The event is null when the underlying bus delivered no message, so implementations must
     * accept null.
     */
    public interface IEventHandler {
        void handleEvent(@NonNull final GluEventBus eventBus, @NonNull final Object token, @NonNull final String handlerId, @Nullable final Event event) throws Exception;
    }

    /**
     * Read-only Map view of four public fields. The fields can still be reassigned directly, but
     * every Map mutator throws UnsupportedOperationException. Lookups read the current field
     * values each time.
     */
    public static class Event implements Map<String, Object> {
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(final String channel, final String action, final String sender, final Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsKey(final Object key) {
            return KEYS.contains(key);
        }

        /**
         * Checks against values(), so containsValue(null) is true whenever any of the four fields
         * is null.
         */
        @Override
        public boolean containsValue(@Nullable final Object value) {
            return values().contains(value);
        }

        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet() {
            // Builds a new set from the current fields on each call. The four keys are distinct,
            // so the set always holds four entries, even when values are null.
            final Set<Entry<String, Object>> entries = new HashSet<>();
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return entries;
        }

        @Nullable
        @Override
        public Object get(@Nullable final Object key) {
            // A null key, an unknown key and a key whose field is null all return null, so get
            // cannot tell them apart.
            if (key == null) {
                return null;
            } else if (key.equals(EVT_CHANNEL)) {
                return channel;
            } else if (key.equals(EVT_ACTION)) {
                return action;
            } else if (key.equals(EVT_SENDER)) {
                return sender;
            } else if (key.equals(EVT_DATA)) {
                return data;
            }
            return null;
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @NonNull
        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @Nullable
        @Override
        public Object put(@NonNull final String key, @Nullable final Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull final Map<? extends String, ?> map) {
            throw new UnsupportedOperationException();
        }

        @Nullable
        @Override
        public Object remove(@Nullable final Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return keySet().size();
        }

        @NonNull
        @Override
        public Collection<Object> values() {
            // Order is channel, action, sender, data. Nulls are kept, so the list always has four
            // elements.
            return Arrays.asList(channel, action, sender, data);
        }
    }

    /**
     * Publishes are dropped, nothing is ever delivered, and the global token is the bus itself.
     */
    private static class DisconnectedEventBus extends GluEventBus {
        @NonNull
        @Override
        protected Object globalToken() {
            return this;
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void publish(@NonNull final Object sender, @NonNull final Event event) {
            // Ignore all events when disconnected ...
        }

        @Nullable
        @Override
        public Object subscribe(@NonNull final Object owner,
                                @NonNull final String handlerId,
                                @Nullable final Collection<String> channels,
                                @Nullable final IEventHandler handler) {
            // Instead of registering, immediately tells the handler it was unsubscribed, passing
            // the owner where a token would go. It then returns null, so there is never a token to
            // unsubscribe. An exception from the handler is logged and not rethrown.
            if (handler != null) {
                try {
                    handler.handleEvent(this,
                            owner,
                            handlerId,
                            new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            return null;
        }

        @Override
        public void unsubscribe(@NonNull final Object token) {
            // Do nothing because EventBus is disconnected
        }
    }

    @SuppressWarnings("UnnecessaryLambda")
    private static class RealEventBus extends GluEventBus {
        @NonNull
        private final IServerEventBus mEventBus;

        public RealEventBus(@NonNull final IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @NonNull
        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void publish(@NonNull final Object sender, @NonNull final Event event) {
            mEventBus.publish(sender, event);
        }

        @Nullable
        @Override
        public Object subscribe(@NonNull final Object owner,
                                @NonNull final String handlerId,
                                @Nullable final Collection<String> channels,
                                @Nullable final IEventHandler handler) {
            IServerEventHandler proxy = null;
            if (handler != null) {
                // Each incoming message map is copied field by field into a new Event. The casts
                // throw ClassCastException if channel, action or sender is not a String, or if
                // data is not a Map. The handler sees this wrapper as its eventBus argument, not
                // the underlying bus.
                proxy = (eventBus, token, subscribedHandlerId, message) -> {
                    Event event = null;
                    if (message != null) {
                        event = new Event();
                        event.channel = (String)message.get(EVT_CHANNEL);
                        event.action = (String)message.get(EVT_ACTION);
                        event.sender = (String)message.get(EVT_SENDER);
                        event.data = (Map<String, Object>)message.get(EVT_DATA);
                    }
                    handler.handleEvent(RealEventBus.this, token, subscribedHandlerId, event);
                };
            }
            // A null handler passes a null proxy through. The returned token comes straight from
            // the underlying bus.
            return mEventBus.subscribe(owner, handlerId, channels, proxy);
        }

        @Override
        public void unsubscribe(@NonNull final Object token) {
            mEventBus.unsubscribe(token);
        }
    }
}
