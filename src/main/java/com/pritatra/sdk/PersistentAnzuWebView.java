/*
 * Keeps one AnzuWebView behind a stable wrapper, so the view it holds can be swapped through
 * UpdateAnzuWebViewOnRenderProcessGone while callers keep using get().
 */
package com.pritatra.sdk;

public class PersistentAnzuWebView {
    private AnzuWebView mAnzuWebView;

    public PersistentAnzuWebView(AnzuWebView anzuWebView) {
        mAnzuWebView = anzuWebView;
        // Only the view given to the constructor is told about this wrapper; a replacement view
        // passed later is not re-registered here.
        mAnzuWebView.setWrapper(this);
    }

    public void UpdateAnzuWebViewOnRenderProcessGone(AnzuWebView anzuWebView) {
        mAnzuWebView = anzuWebView;
    }

    public AnzuWebView get() {
        return mAnzuWebView;
    }

    /**
     * After clean, get returns null until a new view is supplied, and calling clean again does
     * nothing because of the null check.
     */
    public void clean() {
        if (mAnzuWebView != null) {
            // Remove the AnzuWebView from any view
            mAnzuWebView.removeFromViewHierarchy();
            mAnzuWebView = null;
        }
    }
}
