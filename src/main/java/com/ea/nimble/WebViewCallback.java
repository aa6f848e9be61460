/*
 * One-method contract; the URL is released only when the implementation runs onHandled.
 */
package com.ea.nimble;

/**
 * Told by WebView how a login page ended: the URL that holds the redirect, or "" when it did not
 * reach one. The callback runs onHandled once it has taken the URL, which releases it.
 */
public interface WebViewCallback {
    void callback(String url, Runnable onHandled);
}
