package com.swrve.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Swrve SDK's SwrveResource: one remote resource, its attributes by name. */
public class SwrveResource
{
    protected Map<String, String> attributes;

    public SwrveResource(Map<String, String> attributes)
    {
        this.attributes = new LinkedHashMap<String, String>(attributes);
    }
}
