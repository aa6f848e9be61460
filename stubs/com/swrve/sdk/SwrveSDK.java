package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;

import com.swrve.sdk.config.SwrveConfig;

import java.util.Map;

/**
 * Stand-in for the Swrve SDK's static API (the Swrve service cannot be had here). One instance per process;
 * resources reach it through updateResources, which stands for an update from the Swrve server and tells the
 * resources listener.
 */
public class SwrveSDK
{
    private static SwrveResourceManager resourceManager;
    private static ISwrveResourcesListener resourcesListener;

    public static synchronized void createInstance(Context context, int appId, String apiKey, SwrveConfig swrveConfig)
    {
        // The context, app id, API key and config are ignored, and nothing reaches Swrve's servers
        // as in the real SDK.
        resourceManager = new SwrveResourceManager();
    }

    public static void onCreate(Activity activity)
    {
    }

    public static synchronized SwrveResourceManager getResourceManager()
    {
        return resourceManager;
    }

    public static synchronized void setResourcesListener(ISwrveResourcesListener listener)
    {
        resourcesListener = listener;
    }

    /** A resource update from the server: the new resources replace the old, then the listener is told. */
    public static void updateResources(Map<String, SwrveResource> resources)
    {
        ISwrveResourcesListener listener;
        synchronized (SwrveSDK.class)
        {
            if (resourceManager == null)
                throw new IllegalStateException("Swrve instance not created");
            resourceManager.setResources(resources);
            listener = resourcesListener;
        }
        if (listener != null)
            listener.onResourcesUpdated();
    }
}
