package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 Base adapter: initializes the ad SDK, loads ads and shows a loaded ad by its placement.
 */
public abstract class k_2 implements f_2 {

    /**
     * A ConcurrentHashMap rejects null keys, so c must not be given a null placement.
     */
    protected Map<String, x4.a_2> b = new ConcurrentHashMap<>();
    protected x4.a_2 c;
    protected d_2<m_2> d;
    protected y4.c_2 a;

    public k_2(d_2<m_2> errorHandler) {
        this.d = errorHandler;
    }

    @Override
    public void a(Context context, boolean testMode, y4.b_2 initListener) {
        a.a(context, testMode, initListener);
    }

    @Override
    public void b(Context context, String placement, x4.d_2 adRequest, y4.b_2 loadListener) {
        a.b(context, placement, adRequest, loadListener);
    }

    @Override
    public void c(Activity activity, String adUnitId, String placement) {

        x4.a_2 ad = b.get(placement);
        // An unknown placement goes to the error handler as a no-ad error, and nothing is shown.
        if(ad == null) {
            d.handleError(b_2.f(placement, adUnitId, "Could not find ad for placement '" + placement + "'."));
            return;
        }
        // The task below shows the local, so a later call cannot swap the ad before it runs.
        c = ad;
        l_2.a(new Runnable(){

            @Override
            public void run() {
                ad.a(activity);
            }
        });
    }
}
