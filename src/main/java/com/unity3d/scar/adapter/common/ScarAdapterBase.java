/*
 * Keeps loaded ads by placement and shows one on request. a and b hand initialization and loading
 * to signalCollector. c looks the placement up in loadedAds and reports a missing ad through
 * adsErrorHandler. Otherwise it records the ad as currentAd and passes a task that shows it to
 * l_2.a.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 Base adapter: initializes the ad SDK, loads ads and shows a loaded ad by its placement.
 */
public abstract class ScarAdapterBase implements f_2 {

    /**
     * A ConcurrentHashMap rejects null keys, so c must not be given a null placement.
     */
    protected Map<String, x4.a_2> loadedAds = new ConcurrentHashMap<>();
    /**
     * In this class only c sets this, just before the show task is passed on, so it names the last
     * ad a show was asked for.
     */
    protected x4.a_2 currentAd;
    protected d_2<m_2> adsErrorHandler;
    protected y4.c_2 signalCollector;

    public ScarAdapterBase(d_2<m_2> errorHandler) {
        // Receives the GMAAdsError that c builds for an unknown placement.
        this.adsErrorHandler = errorHandler;
    }

    @Override
    public void a(Context context, boolean testMode, y4.b_2 initListener) {
        signalCollector.a(context, testMode, initListener);
    }

    @Override
    public void b(Context context, String placement, x4.d_2 adRequest, y4.b_2 loadListener) {
        signalCollector.b(context, placement, adRequest, loadListener);
    }

    @Override
    public void c(Activity activity, String adUnitId, String placement) {

        x4.a_2 ad = loadedAds.get(placement);
        // An unknown placement goes to the error handler as a no-ad error, and nothing is shown.
        if(ad == null) {
            adsErrorHandler.handleError(GMAAdsError.f(placement, adUnitId, "Could not find ad for placement '" + placement + "'."));
            return;
        }
        // The task below shows the local, so a later call cannot swap the ad before it runs.
        currentAd = ad;
        l_2.a(new Runnable(){

            @Override
            public void run() {
                ad.a(activity);
            }
        });
    }
}
