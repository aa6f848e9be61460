/*
 * Singleton whose only value is a random UUID, kept under eaDeviceId in its DOCUMENT store.
 */
package com.ea.nimble;

import java.util.UUID;

/**
 * The device's identity towards the game's servers.
 */
public class SynergyEnvironment {
    private static final String COMPONENT_ID = "com.ea.nimble.synergyEnvironment";
    private static final String PERSISTENCE_KEY_DEVICE_ID = "eaDeviceId";
    private static final SynergyEnvironment s_instance = new SynergyEnvironment();

    public static SynergyEnvironment getComponent() {
        return s_instance;
    }

    /** A stable id for this install: made on first use, then kept in the component's persistence. */
    public synchronized String getEADeviceId() {
        // A fresh store is opened on each call, so the id is read from the file every time.
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.DOCUMENT);
        String deviceId = (String) persistence.getValue(PERSISTENCE_KEY_DEVICE_ID);
        // The lock makes two concurrent first calls in this process share one id. The new id is
        // written at once, so it survives a restart.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            persistence.setValue(PERSISTENCE_KEY_DEVICE_ID, deviceId);
            persistence.synchronize();
        }
        return deviceId;
    }
}
