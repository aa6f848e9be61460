/*
 * Runs a one-shot config exchange over the event bus. subscribe builds the handler and registers
 * it on its channel. requestConfig arms a timeout and publishes the request. handleEvent and the
 * timeout both end in finish, where an AtomicBoolean lets only the first caller unsubscribe and
 * call the reconfigure action. subscribe must come before requestConfig, because requestConfig
 * publishes with the token that subscribe stores.
 */
package csdk.gluads.eventbus;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.IAction2;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the bus for an updated ads config: publishes "requestConfig" on #csdk.gluCentralServices
 * with its own channel as sender, and takes "responseConfig" {config, source} on that channel.
 * The callback runs exactly once: with the answer, or with the default config at the timeout.
 */
public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {
    private static final String ID_HANDLER = "@csdk.gluAds.configGetter";
    private static final String CHANNEL = "#csdk.gluAds.configGetter";
    private static final String CHANNEL_GLUCENTRALSERVICES = "#csdk.gluCentralServices";

    private final GluEventBus mEventBus;
    private final IAction2<String, String> mReconfigure;
    private final String mDefaultJsonConfig;
    /**
     * Flips to true on the first finish; any later answer, or the timeout, then does nothing.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);
    /**
     * Subscription token from the bus, used both to publish the request and to unsubscribe; null
     * until subscribe sets it.
     */
    private Object mToken;

    private ConfigGetterEventHandler(GluEventBus eventBus, IAction2<String, String> reconfigure, String defaultJsonConfig) {
        mEventBus = eventBus;
        mReconfigure = reconfigure;
        mDefaultJsonConfig = defaultJsonConfig;
    }

    /**
     * The constructor is private, so every instance is built here and holds a token before
     * requestConfig can run.
     */
    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus, Object token, IAction2<String, String> reconfigure, String defaultJsonConfig) {
        ConfigGetterEventHandler result = new ConfigGetterEventHandler(eventBus, reconfigure, defaultJsonConfig);
        result.mToken = eventBus.subscribe(token, ID_HANDLER, Arrays.asList(CHANNEL), result);
        return result;
    }

    public void requestConfig(long timeoutMillis) {
        // The timer is never cancelled; if the answer came first, it still fires later and finish
        // ignores it.
        Common.runOnUIThreadDelayed(new Runnable() {
            @Override
            public void run() {
                finish(mDefaultJsonConfig, "app-timeout");
            }
        }, timeoutMillis);
        Map<String, Object> data = Common.createMap();
        data.put("name", "gluAds");
        data.put("config", mDefaultJsonConfig);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES, "requestConfig", CHANNEL, data));
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object sender, String handlerId, GluEventBus.Event glEvent) {
        if (CHANNEL.equals(glEvent.channel) && "responseConfig".equals(glEvent.action)) {
            // A response that lacks a config key still completes the exchange, using the default
            // config in its place.
            finish(ConfigUtil.getString(glEvent.data, "config", mDefaultJsonConfig), ConfigUtil.getString(glEvent.data, "source"));
        }
    }

    private void finish(String jsonConfig, String source) {
        // compareAndSet lets exactly one caller through, even when the UI-thread timeout and a
        // response arrive at the same moment.
        if (mDone.compareAndSet(false, true)) {
            // Unsubscribing before calling the action means a late second response is no longer
            // delivered to this handler.
            mEventBus.unsubscribe(mToken);
            mReconfigure.apply(jsonConfig, source);
        }
    }
}
