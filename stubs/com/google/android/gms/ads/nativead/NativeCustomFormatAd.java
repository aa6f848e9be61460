/* Stand-in for Google Mobile Ads (not served here): a loaded custom-format native ad. */
package com.google.android.gms.ads.nativead;

import java.util.List;

public interface NativeCustomFormatAd {
    String getCustomFormatId();

    List<String> getAvailableAssetNames();

    NativeAd.Image getImage(String assetName);

    CharSequence getText(String assetName);

    void performClick(String assetName);

    void recordImpression();

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
