/* Stand-in for Google Mobile Ads (not served here): an ad loader for custom-format native ads. There is no ad
 * server: a load answers on the main thread with an ad of the first format asked for, whose text assets are the
 * custom targeting of the request it was handed; the ad counts its impressions and clicks. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdLoader {
    private final String adUnitId;
    private final String formatId;
    private final NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        formatId = builder.formatId;
        loadedListener = builder.loadedListener;
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadedListener.onCustomFormatAdLoaded(new CustomFormatAd(request.customTargeting));
            }
        });
    }

    private class CustomFormatAd implements NativeCustomFormatAd {
        private final Map<String, String> texts;
        int impressions;
        int clicks;

        CustomFormatAd(Map<String, String> texts) {
            this.texts = texts;
        }

        @Override
        public String getCustomFormatId() {
            return formatId;
        }

        @Override
        public List<String> getAvailableAssetNames() {
            return new ArrayList<>(texts.keySet());
        }

        @Override
        public NativeAd.Image getImage(String assetName) {
            // Always null in this stub, so no ad has image assets.
            return null;
        }

        @Override
        public CharSequence getText(String assetName) {
            return texts.get(assetName);
        }

        @Override
        public void performClick(String assetName) {
            clicks++;
        }

        @Override
        public void recordImpression() {
            impressions++;
        }

        @Override
        public String toString() {
            return "NativeCustomFormatAd(" + adUnitId + ", " + formatId + ", impressions=" + impressions + ", clicks=" + clicks + ")";
        }
    }

    public static class Builder {
        private final String adUnitId;
        private String formatId;
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * The click listener is dropped in this stub, so performClick never calls it.
         */
        public Builder forCustomFormatAd(String formatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener, NativeCustomFormatAd.OnCustomClickListener clickListener) {
            this.formatId = formatId;
            this.loadedListener = loadedListener;
            return this;
        }

        /**
         * The listener is dropped in this stub, so no load failure is ever reported, while Google
         * Mobile Ads calls it on failures.
         */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
