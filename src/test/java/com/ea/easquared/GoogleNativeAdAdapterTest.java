/*
 * Drives GoogleNativeAdAdapter under Robolectric in the order the game uses: initialise with a
 * language and a consent flag, create an adapter with a native id, then load an ad. An anonymous
 * subclass keeps the loaded ad so its targeting and its impression and click counts can be read
 * back. Reports to native are read through NativeCalls.
 */
package com.ea.easquared;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google custom-format native ads as the native game loads them through the adapter it creates. */
@RunWith(RobolectricTestRunner.class)
public class GoogleNativeAdAdapterTest
{
    @Test
    public void anAdOfTheAdUnitReportsToNativeWithItsTargetingAndRecordsImpressionsAndClicks()
    {
        launch();
        NativeCalls calls = new NativeCalls();
        final NativeCustomFormatAd[] loaded = new NativeCustomFormatAd[1];
        // With false as the second argument, the loaded ad carries optout "yes", as the later
        // assertion checks.
        GoogleNativeAdAdapter.initialise("en", false);
        GoogleNativeAdAdapter adapter = new GoogleNativeAdAdapter(7) {
            @Override
            public void onCustomFormatAdLoaded(NativeCustomFormatAd ad)
            {
                loaded[0] = ad;
                super.onCustomFormatAdLoaded(ad);
            }
        };

        // Answered at once, before the main looper runs, with no ad and 1.
        adapter.loadAd("", "home");
        assertTrue(calls.has("GoogleNativeAdAdapter.adLoadedCallback(7, null, 1)"));

        adapter.loadAd("/unit/home", "home");
        // The real load finishes on the main looper, so the looper is idled before the callback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Reports -1 here, where the empty unit reported 1. The ad's text shows the unit, the
        // second loadAd argument and both counts, which are still zero.
        assertTrue(calls.has("GoogleNativeAdAdapter.adLoadedCallback(7, NativeCustomFormatAd(/unit/home, home, impressions=0, clicks=0), -1)"));
        assertEquals("en", GoogleNativeAdAdapter.getText(loaded[0], "language"));
        assertEquals("under the age of consent until told otherwise", "yes", GoogleNativeAdAdapter.getText(loaded[0], "optout"));

        GoogleNativeAdAdapter.recordImpression(loaded[0]);
        GoogleNativeAdAdapter.performClick(loaded[0], "language");
        // Idled so any main-looper work posted by the impression or the click has run before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NativeCustomFormatAd(/unit/home, home, impressions=1, clicks=1)", loaded[0].toString());
    }
}
