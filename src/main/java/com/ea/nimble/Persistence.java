/*
 * An in-memory HashMap of serializable values, loaded once from a Java-serialized file and written
 * back whole by synchronize(); every accessor locks the instance. Changes live only in memory
 * until synchronize(). Instances are not shared, so two stores over the same file do not see each
 * other's unsaved changes.
 */
package com.ea.nimble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A component's key/value store, read from its file when made and written back on synchronize().
 */
public class Persistence {
    /** Where the values live: DOCUMENT in the app's files, CACHE in its cache, which the system may clear. */
    public enum Storage {
        DOCUMENT,
        CACHE
    }

    private final File m_file;
    private final HashMap<String, Serializable> m_values;

    @SuppressWarnings("unchecked")
    Persistence(File file) {
        m_file = file;
        HashMap<String, Serializable> values = new HashMap<String, Serializable>();
        // A missing file starts the store empty, and so does an unreadable one; the next
        // synchronize() then overwrites that file.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // The cast checks only that the object is a HashMap; its keys and values are taken
                // as they come.
                values = (HashMap<String, Serializable>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Log.Helper.LOGE(this, "Unable to read " + file + ": " + e);
            }
        }
        m_values = values;
    }

    public synchronized Serializable getValue(String key) {
        return m_values.get(key);
    }

    public synchronized boolean hasKey(String key) {
        return m_values.containsKey(key);
    }

    /** False when the key is missing or holds no Boolean. */
    public synchronized boolean getBoolValue(String key) {
        // For example, a stored string "true" gives false, since only Boolean.TRUE matches.
        return Boolean.TRUE.equals(m_values.get(key));
    }

    /** A null value clears the key. */
    public synchronized void setValue(String key, Serializable value) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.put(key, value);
        }
    }

    public synchronized void synchronize() {
        // Creates the directories on the first write. Each call replaces the file's whole content
        // with the current map.
        m_file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_file))) {
            out.writeObject(m_values);
        } catch (IOException e) {
            Log.Helper.LOGE(this, "Unable to write " + m_file + ": " + e);
        }
    }
}
