/*
 * Builds ad loaders for banner, interstitial and rewarded placements, and all of them share one
 * AdsClient created from the ad unit id. Each of d, e and f creates its loader straight away, then
 * passes the load call to l_2.a wrapped in a Runnable. Interstitial and rewarded loaders are put
 * into loadedAds under their placement id only after their load callback reports success. The
 * banner path stores nothing here.
 */
package talnenor;

import android.content.Context;
import android.widget.RelativeLayout;

import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.i_2;
import com.unity3d.scar.adapter.common.l_2;
import com.unity3d.scar.adapter.common.m_2;
import com.unity3d.scar.adapter.common.ScarAdapterBase;

import adsclient.AdsClient;

import adloaders.BannerLoader;
import adloaders.InterstitialLoader;
import adloaders.RewardedLoader;

import signals.SignalCollector;

import adconfig.AdUnitConfig;

import adplacement.AdLoadCallback;
import adplacement.AdPlacementInfo;

public class ScarAdapter extends ScarAdapterBase implements f_2 {

    private AdsClient adsClient;

    public ScarAdapter(d_2<m_2> handler, String adUnitId) {
        super(handler);
        adsClient = new AdsClient(new AdUnitConfig(adUnitId));
        // The signal collector is built on the same AdsClient, so signal collection and ad loads
        // use one ad unit configuration.
        signalCollector = new SignalCollector(adsClient);
    }

    @Override
    public void d(final Context context,
                  final RelativeLayout container,
                  final AdPlacementInfo placementInfo,
                  final int width,
                  final int height,
                  final g_2 listener) {
        final BannerLoader loader = new BannerLoader(context, container, adsClient, placementInfo,
            width, height, adsErrorHandler, listener);

        l_2.a(new Runnable() {
            @Override
            public void run() {
                // The banner load passes null as its callback, so no loadedAds entry is made for
                // banners.
                loader.load(null);
            }
        });
    }

    @Override
    public void e(final Context context,
                  final AdPlacementInfo placementInfo,
                  final h_2 listener) {
        final InterstitialLoader interstitialLoader = new InterstitialLoader(context, adsClient,
            placementInfo, adsErrorHandler, listener);

        l_2.a(new Runnable() {
            @Override
            public void run() {
                interstitialLoader.load(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        // The entry is added only when onAdLoaded fires, so a failed load leaves
                        // loadedAds unchanged; the loader was given adsErrorHandler for failures.
                        ScarAdapter.this.loadedAds.put(placementInfo.getPlacementId(), interstitialLoader);
                    }
                });
            }
        });
    }

    @Override
    public void f(final Context context,
                  final AdPlacementInfo placementInfo,
                  final i_2 listener) {
        final RewardedLoader rewardedLoader = new RewardedLoader(context, adsClient,
            placementInfo, adsErrorHandler, listener);

        l_2.a(new Runnable() {
            @Override
            public void run() {
                rewardedLoader.load(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        // The rewarded path follows the interstitial one: the loader is recorded
                        // under its placement id only after loading succeeds.
                        ScarAdapter.this.loadedAds.put(placementInfo.getPlacementId(), rewardedLoader);
                    }
                });
            }
        });
    }
}
