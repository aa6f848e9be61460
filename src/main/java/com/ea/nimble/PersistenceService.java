/*
 * Maps a component id and a storage to a file, for example files/nimble/<componentId>.dat, and
 * returns a fresh Persistence over it on every call.
 */
package com.ea.nimble;

import android.content.Context;

import java.io.File;

/**
 * Gives each component its own store, one file per component and storage.
 */
public class PersistenceService {
    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage) {
        // Needs a non-null application context from ApplicationEnvironment.
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        // Any storage other than CACHE, null included, lands in the files directory.
        File dir = storage == Persistence.Storage.CACHE ? context.getCacheDir() : context.getFilesDir();
        return new Persistence(new File(new File(dir, "nimble"), componentId + ".dat"));
    }
}
