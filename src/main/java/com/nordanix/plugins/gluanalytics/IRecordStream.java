/*
 * Two-step store in which saveRecord buffers and flush delivers; FileRecordStream implements it.
 */
package com.nordanix.plugins.gluanalytics;

/** Keeps JSON records per stream until flush() sends them. May be called from any thread. */
public interface IRecordStream {
    void saveRecord(String streamName, String json);

    void flush();
}
