/*
 * Buffers JSON records on disk per stream and uploads them later. saveRecord appends one line to a
 * file named by the URL-encoded stream name. flush walks every file in the directory, posts its
 * whole content as NDJSON, and deletes it on success. Both methods lock the same object, so no
 * line can be appended between a file's read and its delete.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.network.NetworkResponse;
import com.nordanix.plugins.gluanalytics.network.NetworkUtils;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Records kept per stream in a private file, one JSON record a line. flush() posts each stream's
 * lines to "<endpoint>/v1/streams/<stream>/records" and empties the file once the endpoint answers
 * 2xx; otherwise the records wait for the next flush. Without an endpoint nothing is sent.
 */
public class FileRecordStream implements IRecordStream {
    private static final int TIMEOUT_MS = 30 * 1000;

    private final File mDirectory;
    private final String mEndpoint;
    private final YLogger mLog = YLogger.create(getClass());

    public FileRecordStream(File directory, String endpoint) {
        mDirectory = directory;
        mEndpoint = endpoint;
        mDirectory.mkdirs();
    }

    @Override
    public synchronized void saveRecord(String streamName, String json) {
        // The true flag opens the file for appending, so earlier records stay; encoding the name
        // keeps characters such as slashes out of the file path.
        try (OutputStream out = new FileOutputStream(new File(mDirectory, URLEncoder.encode(streamName, "UTF-8")), true)) {
            out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            mLog.e("RECORD.SAVE.ERROR", "stream", streamName, "e", e);
        }
    }

    @Override
    public synchronized void flush() {
        File[] files = mDirectory.listFiles();
        // listFiles gives null when the directory cannot be read; in that case, or with no
        // endpoint, records stay on disk.
        if (mEndpoint == null || files == null) {
            return;
        }
        for (File file : files) {
            try {
                String records = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // file.getName() is already the encoded stream name, so it goes into the path
                // unchanged.
                URL url = new URL(mEndpoint + "/v1/streams/" + file.getName() + "/records");
                NetworkResponse response = NetworkUtils.sendRequest("POST", url,
                    Collections.singletonMap("Content-Type", "application/x-ndjson"), records, TIMEOUT_MS);
                // Integer division picks the status class: 204 gives 2 and the file is deleted,
                // 503 gives 5 and it is kept, and -1 gives 0, so a request with no answer also
                // keeps it.
                if (response.code / 100 == 2) {
                    file.delete();
                } else {
                    mLog.e("RECORD.FLUSH.ERROR", "url", url, "code", response.code, "e", response.error);
                }
            } catch (IOException e) {
                // An IOException skips only this file, and the loop goes on to the rest.
                mLog.e("RECORD.FLUSH.ERROR", "stream", file.getName(), "e", e);
            }
        }
    }
}
