package com.swrve.sdk.config;

/** Stand-in for the Swrve SDK's SwrveConfig (the Swrve service cannot be had here): the settings an instance is created with. */
public class SwrveConfig
{
    /**
     * Ignored here; the real config keeps the user id.
     */
    public void setUserId(String userId)
    {
    }
}
