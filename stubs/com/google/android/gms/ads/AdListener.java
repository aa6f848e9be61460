/* Stand-in for Google Mobile Ads (not served here): the listener of an ad loader's failures. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
