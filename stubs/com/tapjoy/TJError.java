/* Stand-in for the Tapjoy SDK (not served here): the members the ads code calls, doing nothing. */
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(int code, String message) {
        // The code is dropped here; the real TJError keeps it as well as the message.
        this.message = message;
    }
}
