package csdk.gluads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The ad features the native game drives through the ads system: suppression rules, offer wall, in-app messages, native ads. */
@RunWith(RobolectricTestRunner.class)
public class AdFeaturesTest
{
    private NativeCalls calls;
    private GluAdsNativeBridge bridge;
    private IAdvertising ads;

    @Before
    public void start()
    {
        Robolectric.buildActivity(TSMActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        calls = new NativeCalls();
        bridge = new GluAdsNativeBridge(42, "7.6.4-ec99fc8");
    }

    @After
    public void stop()
    {
        if (ads != null)
            ads.destroy();
        bridge.destroy();
    }

    /** Creates the ads system as native does, with the config update off, and waits until it is built. */
    private IAdvertising create(String gluAds)
    {
        ads = bridge.createGluAds(("{'csdk':{'gluAds':{'disabled':{'configUpdate':true}," + gluAds + "}}}").replace('\'', '"'), null);
        bridge.setAdvertisingListener();
        ads.load("probe", "probe", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, probe, probe, loadFinished"));
        return ads;
    }

    /** Runs the main thread's work until the condition holds. */
    private static void await(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void suppressionRulesStopAnInterstitialLoadOnceTheirTimeParameterIsRecent()
    {
        create("'suppressionRules':{'interstitial':{'lastOfferTimeInMs':600000}}");
        ads.load("interstitial", "free", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, free, "));
        assertTrue("let through to the handlers", calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, free, loadFinished, Unknown advertisementType: interstitial"));

        ads.setCustomProperties(Collections.<String, Object>singletonMap("lastOfferTimeInMs", System.currentTimeMillis()));
        ads.load("interstitial", "recent", null);
        await(() -> calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, recent, "));
        assertTrue(calls.has("GluAdsNativeBridge.onPlacementEvent(42, interstitial, recent, loadStarted, Load suppressed"));
    }
}
