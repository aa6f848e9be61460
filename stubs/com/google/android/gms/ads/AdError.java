/* Stand-in for Google Mobile Ads (not served here): an ad error. */
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    /**
     * The message and domain are dropped in this stub.
     */
    public AdError(int code, String message, String domain) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
