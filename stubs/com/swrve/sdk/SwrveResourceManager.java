package com.swrve.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Swrve SDK's SwrveResourceManager: holds the resources last given to the SDK, by uid. */
public class SwrveResourceManager
{
    private Map<String, SwrveResource> resources = Collections.emptyMap();

    public synchronized Map<String, SwrveResource> getResources()
    {
        return resources;
    }

    synchronized void setResources(Map<String, SwrveResource> resources)
    {
        this.resources = Collections.unmodifiableMap(new LinkedHashMap<String, SwrveResource>(resources));
    }
}
