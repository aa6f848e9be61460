package com.ea.easquared;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.List;

public class GoogleNativeAdAdapter extends AdListener implements NativeCustomFormatAd.OnCustomFormatAdLoadedListener {
    public final static String TAG = "GoogleNativeAdAdapter";

    /**
     * These lifecycle hooks do nothing in this class.
     */
    static public void applicationCreate(Activity activity) {}
    static public void applicationDestroy(Activity activity) {}
    static public void applicationPause(Activity activity) {}
    static public void applicationRestart(Activity activity) {}
    static public void applicationResume(Activity activity) {}
    static public void applicationStart(Activity activity) {}
    static public void applicationStop(Activity activity) {}

    // Sets the language id and the initial consent state
    static public void initialise(String languageId, boolean consentInitState){
        // Ensure languageId is valid
        if (languageId == null || languageId.isEmpty()) {
            Log.e(TAG, "Invalid language specified for Native Ads");
        }
        // Stored even when null or empty; the check above only logs the problem.
        s_LanguageId = languageId;
        // The stored flag is the inverse of consentInitState. Passing true leaves s_ConsentOptedIn
        // false until setGDPRPlayerConsent sets it.
        s_ConsentOptedIn = !consentInitState;

        Log.i(TAG, "GoogleNativeAdAapter initialised (LanguageId = " + s_LanguageId + ", ConsentOptedIn = " + s_ConsentOptedIn + ")");
    }

    static public void setGDPRPlayerConsent(boolean consentOptedIn){
        s_ConsentOptedIn = consentOptedIn;
        Log.i(TAG, "GoogleNativeAdAapter setGDPRPlayerConsent (s_ConsentOptedIn = " + s_ConsentOptedIn + ")");
    }

    static public void setOverAgeOfConsent(boolean overAgeOfConsent){
        // Stored inverted. Until this is called, s_UnderAgeOfConsent keeps its default of true.
        s_UnderAgeOfConsent = !overAgeOfConsent;
        Log.i(TAG, "GoogleNativeAdAapter setOverAgeOfConsent (s_UnderAgeOfConsent = " + s_UnderAgeOfConsent + ")");
    }

    static public void setShouldSetGDPRConsentFlags(boolean shouldSetGdprConsent){
        s_SetConsentFlags = shouldSetGdprConsent;
        Log.i(TAG, "GoogleNativeAdAapter setShouldSetGDPRConsentFlags (s_SetConsentFlags = " + s_SetConsentFlags + ")");
    }

    static private boolean GetGdprConsent(){
        // We only want to get a non-personalised advert experience where the configuration states
        // to do so, or the user is under the age of consent.
        return (s_ConsentOptedIn && !s_UnderAgeOfConsent);
    }

    static private boolean ShouldSetGdprConsent(){
        // We only want the GDPR settings to be applied where needed or if explicitly set to be done
        return (s_SetConsentFlags || s_UnderAgeOfConsent);
    }

    /**
     * Used to route the ad load via game activity so it can be executed as part of the UI thread.
     *
     */
    class Loader implements Runnable {
        /**
         * These are fixed when the loader is created, but the consent and language statics are
         * read only when run() executes on the UI thread, so setter calls made before then still
         * apply.
         */
        private String m_AdUnitId;
        private String m_FormatId;
        private GoogleNativeAdAdapter m_Listener;

        Loader(String adUnitId, String formatId, GoogleNativeAdAdapter listener)  {
            m_AdUnitId = adUnitId;
            m_FormatId = formatId;
            m_Listener = listener;
        }

        public void run() {

            Log.i(TAG, "Load ad unit (adUnitId = " + m_AdUnitId + ", formatId = " + m_FormatId + ", languageId = " + s_LanguageId + ")");

            // The raw opt-in is used unless flags must be set, and then being under age forces it
            // off. With opted in, under age and flags not set, ShouldSetGdprConsent is true and
            // the result is false, giving npa "1" and optout "yes".
            boolean consentOptedIn = s_ConsentOptedIn;
            if (ShouldSetGdprConsent()){
                consentOptedIn = GetGdprConsent();
            }

            // convert bool values to string values to pass them in an AdRequest.Builder on ad request
            String coppa_value = s_UnderAgeOfConsent    ? "yes" : "no";
            // for child directed ad requests: Use the correct setting on AdMob
            String tag_for_child_directed_treatment     = s_UnderAgeOfConsent    ?   "1"     :   "0";
            // non-personalised ads flag
            String npa_value                            = consentOptedIn         ?   "0"     :   "1";
            // targeting opt-out value
            String optout_value                         = consentOptedIn         ?   "no"    :   "yes";
            // underage targeting value
            String underage_value                       = s_UnderAgeOfConsent    ? "yes"     : "no";

             // print parameters in Log - Just for debug purposes
            Log.i(TAG, "GoogleNativeAdAapter: custom parameters - coppa=" + coppa_value + ",npa=" + npa_value + ",optout=" + optout_value + ",underage=" + underage_value + ",tag_for_under_age_of_consent=" + s_UnderAgeOfConsent);


            // Add the listeners to the AdLoader
            AdLoader.Builder builder = new AdLoader.Builder(GameActivity.GetInstance(), m_AdUnitId);
            // No click listener is passed here, so this loader reports only loads and failures.
            builder.forCustomFormatAd(m_FormatId, m_Listener, null);
            // The same adapter gets both the loaded ad and load failures, and both are routed to
            // the native listener it holds.
            builder.withAdListener(m_Listener);

            // Options for NativeCustomFormatAd
            NativeAdOptions.Builder optionsBuilder = new NativeAdOptions.Builder();
            // Return image URLs instead of downloading the images
            optionsBuilder.setReturnUrlsForImageAssets(true);
            // With image URLs requested, getImageAssetUri reads the URI rather than a drawable.
            NativeAdOptions options = optionsBuilder.build();
            builder.withNativeAdOptions(options);

            //Build the ad request.
            AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();
            // Pass the LanguageId string to the AdMob side via the CustomTargeting value
            if (s_LanguageId == null || s_LanguageId.isEmpty()) {
                Log.e(TAG, "Invalid language specified for Native Ads");
            }
            // Sent even when the id is null or empty; the check above only logs it.
            adRequestBuilder.addCustomTargeting("language", s_LanguageId);
            adRequestBuilder.addCustomTargeting("optout", optout_value);
            adRequestBuilder.addCustomTargeting("underage", underage_value);
            // Set Coppa
            adRequestBuilder.addCustomTargeting("coppa", coppa_value);
            // Global request configuration
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTagForChildDirectedTreatment(RequestConfiguration
                            .TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                    .build();
            // This is process-wide and always FALSE, whatever s_UnderAgeOfConsent holds. The
            // per-request child-directed value travels only in the network extras below.
            MobileAds.setRequestConfiguration(configuration);

            // AdMob network extras
            Bundle extras = new Bundle();
            extras.putString("npa", npa_value);
            extras.putString("tag_for_child_directed_treatment", tag_for_child_directed_treatment);
            // Passed as a boolean, unlike the "1"/"0" string used for
            // tag_for_child_directed_treatment.
            extras.putBoolean("tag_for_under_age_of_consent", s_UnderAgeOfConsent);
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

            // Build the adLoader and trigger the load.
            AdLoader adLoader = builder.build();
            // The result arrives later on m_Listener through onCustomFormatAdLoaded or
            // onAdFailedToLoad.
            adLoader.loadAd(adRequestBuilder.build());
        }
    }

    // Implemented in native code
    static native private void adLoadedCallback(long j, NativeCustomFormatAd ad, int errorCode); // parameters: native listener, loaded ad (null on failure) and error code (-1 on success)
    static native private void onCustomClickCallback(long j, NativeCustomFormatAd nativeCustomFormatAd, String assetName);

    // Consent settings and language string set from the native side
    static private String s_LanguageId;
    static private boolean s_ConsentOptedIn;

    // We always want to set GDPR consent to be non-personalised by default (if not all, at least under age of consent)
    static private boolean s_UnderAgeOfConsent = true;
    // We don't want to set GDPR consent by default.
    static private boolean s_SetConsentFlags = false;

    /**
     * listener is a native handle, and 0 means no listener, so callbacks are skipped.
     */
    public GoogleNativeAdAdapter(long listener) {
        m_Listener = listener;
        Log.i(TAG, "GoogleNativeAdAapter listener set (" + m_Listener + ")");
    }

    // Detaches the native listener so no further callbacks are made
    public void resetListener() {
        // Loads already in flight still complete, but their results are dropped.
        m_Listener = 0;
    }

    private long m_Listener = 0;

    /**
     * Loads an ad using the supplied ad unit ID (m_AdUnitId) and format ID (m_FormatId).
     */
    public void loadAd(String adUnitId, String formatId)
    {
        // Rejected before any UI-thread work. The failure goes through onAdFailedToLoad, so the
        // native side gets a null ad and code 1.
        if (adUnitId.isEmpty() || formatId.isEmpty()) {
            Log.e(TAG, "Empty adUnitId or formatId invalid!");
            onAdFailedToLoad(new LoadAdError(1, "", "", null, null));
            return;
        }

        // Instigate the active adapter object via the main activity thread so the
        // ad load request occurs on the UI thread allowing OnCustomFormatAdLoaded
        // to be fired.
        Loader ld = new Loader(adUnitId, formatId, this);
        // Returns at once, and the load itself starts later on the UI thread.
        GameActivity.GetInstance().runOnUiThread(ld);
    }

    // The callback is made on the native listener passed to the constructor.
    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        Log.e(TAG, "GoogleNativeAdAdaptor::onAdFailedToLoad: " + error.getCode() + " m_Listener + " + m_Listener);

        // A zero handle means resetListener was called or none was given, so the callback is
        // skipped.
        if (m_Listener != 0) {
            adLoadedCallback(m_Listener, null, error.getCode());
        }
    };

    /**
     * Success is signalled with -1 as the error code, and the ad object is passed to native code.
     */
    @Override
    public void onCustomFormatAdLoaded(NativeCustomFormatAd nativeCustomFormatAd)  {
        Log.i(TAG, "GoogleNativeAdAdaptor::onCustomFormatAdLoaded: " + nativeCustomFormatAd.getCustomFormatId() + " m_Listener is " + m_Listener);

        if (m_Listener != 0) {
            adLoadedCallback(m_Listener, nativeCustomFormatAd, -1);
        }
    }

    // -------------------- Utility functions called from the JNI -----------------------------

    static public void destroy(NativeCustomFormatAd nativeCustomFormatAd)  {
        // Don't need to clean up anything in the Java layers at the moment.
    };

    /**
     * The count and the index passed to getAssetKey both refer to the list returned by
     * getAvailableAssetNames.
     */
    static public int getAssetKeyCount(NativeCustomFormatAd nativeCustomFormatAd) {
        return nativeCustomFormatAd.getAvailableAssetNames().size();
    }

    static public String getAssetKey(NativeCustomFormatAd nativeCustomFormatAd, int index) {
        List<String> keys = nativeCustomFormatAd.getAvailableAssetNames();
        // An index out of range returns an empty string instead of throwing.
        if (index >= 0 && index < keys.size()) {
            return  keys.get(index);
        }
        return "";
    }

    static public String getImageAssetUri(NativeCustomFormatAd nativeCustomFormatAd, String key)  {
        NativeAd.Image image = nativeCustomFormatAd.getImage(key);
        if (image == null) {
            Log.w(TAG, "Image for key '" + key + "' not found!");
            return "";
        }

        // A drawable should be absent when URLs were requested. Its presence is only logged, and
        // the URI is still returned.
        if (image.getDrawable() != null) {
            Log.w(TAG, "Drawable data downloaded for Image with key '" + key + "'!");
        }
        return image.getUri().toString();
    }

    static public String getText(NativeCustomFormatAd nativeCustomFormatAd, String key)  {
        CharSequence text = nativeCustomFormatAd.getText(key);
        // A missing asset yields an empty string, so native callers never receive null.
        if (text == null) {
            Log.w(TAG, "No asset found for key '" + key + "'!");
            return "";
        }

        return text.toString();
    }

    /**
     * The click runs later on the UI thread, after this method has returned. A null ad is ignored
     * there.
     */
    static public void performClick(NativeCustomFormatAd nativeCustomFormatAd, String assetName) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (nativeCustomFormatAd != null) {
                    nativeCustomFormatAd.performClick(assetName);
                    Log.i(TAG, "performClick: on assetName = " + assetName);
                }
            }
        };
        GameActivity.GetInstance().runOnUiThread(r);
    }

    /**
     * Like performClick, this is asynchronous and does nothing for a null ad.
     */
    static public void recordImpression(NativeCustomFormatAd nativeCustomFormatAd) {
        // Call nativeCustomFormatAd.recordImpression() on the UI thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (nativeCustomFormatAd != null) {
                    nativeCustomFormatAd.recordImpression();
                    Log.i(TAG, "recordImpression: impression recorded");
                }
            }
        };
        GameActivity.GetInstance().runOnUiThread(r);
    }
}
