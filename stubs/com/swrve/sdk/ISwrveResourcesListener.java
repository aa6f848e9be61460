package com.swrve.sdk;

/** Stand-in for the Swrve SDK's ISwrveResourcesListener: told when the resources change. */
public interface ISwrveResourcesListener
{
    void onResourcesUpdated();
}
