/* Stand-in for the Tapjoy SDK (not served here): the members the ads code calls, doing nothing. */
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String message);
}
