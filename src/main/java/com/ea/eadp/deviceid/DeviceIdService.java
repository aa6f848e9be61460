/*
 * Fetches the id from the SynergyEnvironment component on every call; this class keeps no copy of
 * it.
 */
package com.ea.eadp.deviceid;

import com.ea.nimble.SynergyEnvironment;

/**
 * Identifies this install to the push server: the framework's device id, made once and kept.
 */
public class DeviceIdService
{
    public String getDeviceId()
    {
        return SynergyEnvironment.getComponent().getEADeviceId();
    }
}
