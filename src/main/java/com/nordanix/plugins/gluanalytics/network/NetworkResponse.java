/*
 * Immutable result of a request; FileRecordStream.flush treats code / 100 == 2 as success and
 * otherwise logs the code and the error.
 */
package com.nordanix.plugins.gluanalytics.network;

import java.io.IOException;

/** The result of NetworkUtils.sendRequest: code -1 with the error when nothing was received. */
public class NetworkResponse {
    public final int code;
    public final byte[] data;
    public final String nonce;
    public final IOException error;

    public NetworkResponse(int code, byte[] data, String nonce, IOException error) {
        this.code = code;
        this.data = data;
        this.nonce = nonce;
        this.error = error;
    }
}
