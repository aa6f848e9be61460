/*
 * Enforces show caps for one advertisement type: per-placement caps, one type-wide cap, and a
 * separate cap and spacing for cross-promotion at each placement. Counts, caps and session
 * counters live in in-memory maps that the constructor loads from a private preferences file and
 * that are written back through Common.saveMap after changes, which are made while locked on that
 * preferences object. Callers record each show with increaseCount, ask isLimitReached and
 * shouldShowCrossPromo before a show, call onNewSession at each session start to age session-based
 * caps, and pass new config to update, which replaces the caps and clears counts whose rule
 * changed. Type-wide capping stays off until enableGlobalFrequencyCapping is called.
 */
package csdk.gluads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrequencyController {

    /**
     * Preference keys for the stored maps: count, cap and session exist once for placements and
     * once for cross-promo, and count and cap once more for the ad type.
     */
    private static final String FREQUENCY_COUNT_KEY = "frequencyCountKey";

    private static final String FREQUENCY_CAP_KEY = "frequencyCapKey";

    private static final String FREQUENCY_SESSION_KEY = "frequencySessionKey";

    private static final String CROSS_PROMO_FREQUENCY_COUNT_KEY = "crossPromoFrequencyCountKey";

    private static final String CROSS_PROMO_FREQUENCY_CAP_KEY = "crossPromoFrequencyCapKey";

    private static final String CROSS_PROMO_FREQUENCY_SESSION_KEY = "crossPromoFrequencySessionKey";

    private static final String AD_TYPE_FREQUENCY_COUNT_KEY = "adTypeFrequencyCountKey";

    private static final String AD_TYPE_FREQUENCY_CAP_KEY = "adTypeFrequencyCapKey";

    /**
     * Keys inside one rule map: cap is the allowed number of counted shows, spacing is the number
     * of plain shows between cross-promos, and session is the number of sessions before a count
     * resets; timestamp is compared across updates to decide whether to clear a count, and
     * resetTimeStamp is the second after which a type refresh is reported.
     */
    private static final String FREQUENCY_CAP = "cap";

    private static final String FREQUENCY_SPACING = "spacing";

    private static final String FREQUENCY_TIMESTAMP = "timestamp";

    private static final String FREQUENCY_RESET_TIMESTAMP = "resetTimeStamp";

    private static final String FREQUENCY_SESSION = "session";

    private static final String SHARED_PREFS_NAME = "gluFrequency";

    private static final String AD_TYPE_KEY = "type";

    private final SharedPreferences mSharedPrefs;

    /**
     * Placement to the number of shows counted against its cap; a reset removes the entry instead
     * of zeroing it, and a missing entry reads as 0.
     */
    private Map<String, Object> mFrequencyCountCache;

    /**
     * Placement to its rule map, holding cap, session, timestamp and an optional crossPromo
     * sub-map.
     */
    private Map<String, Object> mFrequencyCapCache;

    /**
     * Placement to the number of sessions counted since onNewSession last reset its count.
     */
    private Map<String, Object> mFrequencySessionCache;

    /**
     * These three maps mirror the placement maps for cross-promotion; the cap map holds each
     * placement's crossPromo sub-map, taken from update.
     */
    private Map<String, Object> mCrossPromoFrequencyCountCache;

    private Map<String, Object> mCrossPromoFrequencyCapCache;

    private Map<String, Object> mCrossPromoFrequencySessionCache;

    /**
     * Placement to every increaseCount call in this process, capped or not; it is kept only in
     * memory, so spacing restarts from 0 with each new controller.
     */
    private Map<String, Object> mShowCount;

    /**
     * Ad type to the shows counted against the type-wide cap; only the entry for
     * mAdvertisementType is read or written.
     */
    private Map<String, Object> mAdTypeFrequencyCountCache;

    /**
     * Ad type to the type-wide rule map with cap, resetTimeStamp and an optional
     * minTimeToNextRefreshInSeconds.
     */
    private Map<String, Object> mAdTypeFrequencyCapCache;

    /**
     * Second before which no further type refresh is reported; 0 means none has been reported yet.
     */
    private long mLastRulesRefreshRequestTS;

    /**
     * True from construction until enableGlobalFrequencyCapping is called, and nothing sets it
     * back; while it is true, type-wide counting, limit checks and refresh reports are skipped.
     */
    private boolean mShouldIgnoreGlobalFreqCapping;

    private final String mAdvertisementType;

    public FrequencyController(String adType, Context context, Map<String, Object> initialValues) {
        mAdvertisementType = adType;
        // Interstitial and rewarded interstitial each get their own file, so their counts never
        // mix with each other or with other types.
        mSharedPrefs = context.getSharedPreferences(getSharedPrefsNameByAdType(adType,SHARED_PREFS_NAME), Context.MODE_PRIVATE);
        // Saved maps take priority: the config defaults below are used only when nothing has been
        // saved yet, and they are written only when update next saves the cap maps.
        mFrequencyCountCache = Common.loadMap(mSharedPrefs, FREQUENCY_COUNT_KEY);
        mFrequencyCapCache = Common.loadMap(mSharedPrefs, FREQUENCY_CAP_KEY);
        mFrequencySessionCache = Common.loadMap(mSharedPrefs, FREQUENCY_SESSION_KEY);
        // initialValues supplies placement defaults under this controller's ad type name and
        // type-wide defaults under the "type" key; a missing entry gives an empty map.
        if (initialValues != null && mFrequencyCapCache.size() == 0) {
            mFrequencyCapCache = ConfigUtil.getMap(initialValues, adType, Collections.EMPTY_MAP);
        }
        mCrossPromoFrequencyCountCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY);
        mCrossPromoFrequencyCapCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY);
        mCrossPromoFrequencySessionCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY);
        mShowCount = new ConcurrentHashMap<String, Object>();
        mAdTypeFrequencyCountCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY);
        mAdTypeFrequencyCapCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY);
        if(initialValues != null && mAdTypeFrequencyCapCache.size() == 0){
            mAdTypeFrequencyCapCache = ConfigUtil.getMap(initialValues, AD_TYPE_KEY,Collections.EMPTY_MAP);
        }
        mShouldIgnoreGlobalFreqCapping = true;
        mLastRulesRefreshRequestTS = 0;
    }

    /**
     * A null or non-map container, a missing key or a non-number value all give 0, which callers
     * read as an absent count, cap or rule; other numbers are truncated to long.
     */
    private static long getLongValue(Object object, String key) {
        if (key != null && object != null && object instanceof Map) {
            Object value = ((Map<String, Object>)object).get(key);
            if (value != null && value instanceof Number) {
                return ((Number)value).longValue();
            }
        }
        return 0;
    }

    /**
     * Any type other than the two suffixed ones uses prefsName unchanged, so all such types share
     * one file.
     */
    private static String getSharedPrefsNameByAdType(@NonNull String adType,@NonNull String prefsName){
        if(adType.equals("interstitial")){
            return prefsName+"INT";
        }
        else if(adType.equals("rewardedInterstitial")){
            return prefsName+"RV";
        }
        return prefsName;
    }

    //Increase advertisements show count by one and increase PlacementCap counter by one accordingly
    private void internal_increaseCount(boolean crossPromoAvailable, @NonNull String placement) {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mFrequencyCountCache, placement);
            long cap = getLongValue(mFrequencyCapCache.get(placement), FREQUENCY_CAP);
            // A count grows only while a positive cap exists and has not been hit: with cap 3 it
            // stops at 3, and with no cap (0) nothing is stored.
            if (cap != 0 && count < cap) {
                mFrequencyCountCache.put(placement, count+1);
                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
            }
            // The cross-promo count moves only when the caller reports that a cross-promo was
            // available for this show.
            if (crossPromoAvailable) {
                count = getLongValue(mCrossPromoFrequencyCountCache, placement);
                cap = getLongValue(mCrossPromoFrequencyCapCache.get(placement), FREQUENCY_CAP);
                if (cap != 0 && count < cap) {
                    mCrossPromoFrequencyCountCache.put(placement, count+1);
                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                }
            }
        }
        // This count grows on every call, even with no cap set, because shouldShowCrossPromo
        // spaces cross-promos by it.
        mShowCount.put(placement, getLongValue(mShowCount,placement)+1);
    }

    //Increase advertisements show count for Type by one and increase PlacementCap counter by one accordingly
    private void internal_increaseCountForAdType(){

        synchronized (mSharedPrefs){
            long count = getLongValue(mAdTypeFrequencyCountCache,mAdvertisementType);
            long cap = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType),FREQUENCY_CAP);
            // This is the same stop-at-cap rule as the placement count, applied to this
            // controller's ad type.
            if(cap != 0 && count < cap){
                mAdTypeFrequencyCountCache.put(mAdvertisementType,count+1);
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY,mAdTypeFrequencyCountCache);
            }

        }
    }

    //Check if the timestamp has already passed the Refresh timestamp for type
    private boolean internal_isFreqCountRefreshRequiredForAdType(){
        long refreshTimeStamp = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType),FREQUENCY_RESET_TIMESTAMP);
        long currentTs = 0;
        //No reset time for type frequency count
        if(refreshTimeStamp <= 0){
            return false;
        }
        // A refresh is reported at most once per throttle window, and each true result moves the
        // window. With resetTimeStamp 1000 and the default 60 seconds, a check at 1001 returns
        // true and sets the next allowed time to 1061, a check at 1030 returns false, and one at
        // 1062 returns true again.
        currentTs =  getCurrentServerTime();
        if(currentTs > refreshTimeStamp && mLastRulesRefreshRequestTS < currentTs){
            long minInterval = ConfigUtil.getLong(mAdTypeFrequencyCapCache.get(mAdvertisementType),"minTimeToNextRefreshInSeconds",60) ;
            mLastRulesRefreshRequestTS = currentTs + minInterval;
            return true;
        }
        return false;
    }

    //Check if the limit has reached for the placement or not
    private boolean internal_isLimitReached(@NonNull String placement) {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mFrequencyCountCache, placement);
            long cap = getLongValue(mFrequencyCapCache.get(placement), FREQUENCY_CAP);
            // A cap of 0 or below never limits; with cap 3, any count of 3 or more reports the
            // limit as reached.
            return cap > 0 && count >= cap;
        }
    }

    //Check is the limit has reached for the Advertisement type
    private boolean internal_isLimitReachedForAdType(){

        synchronized (mSharedPrefs){
            long count = getLongValue(mAdTypeFrequencyCountCache,mAdvertisementType);
            long cap = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType),FREQUENCY_CAP);
            return cap > 0 && count >= cap;
        }
    }


    private static void log(String msg) {
        Log.d("GluAds: FrequencyCont: ", msg);
    }

    //Enable Global Frequency Capping
    public void enableGlobalFrequencyCapping(){
        mShouldIgnoreGlobalFreqCapping = false;
    }

    /**
     * Whole seconds from the device clock, the unit in which resetTimeStamp is compared.
     */
    long getCurrentServerTime(){
        return System.currentTimeMillis()/DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * The type-wide count moves only once global capping is enabled; the placement count, the
     * cross-promo count and the show count are updated on every call.
     */
    public void increaseCount(boolean crossPromoAvailable, @NonNull String placement) {
        if(!mShouldIgnoreGlobalFreqCapping){
            internal_increaseCountForAdType();
        }
        internal_increaseCount(crossPromoAvailable,placement);      
    }

    /**
     * The placement argument is not used; the result depends only on this type's rule, and it is
     * false while global capping is off.
     */
    public boolean isFreqCountRefreshRequired(@NonNull String placement){
          return !mShouldIgnoreGlobalFreqCapping && internal_isFreqCountRefreshRequiredForAdType();
    }

    /**
     * The type-wide check runs only when global capping is enabled, and either a type limit or a
     * placement limit blocks the show.
     */
    public boolean isLimitReached(@NonNull String placement) {
        return (!mShouldIgnoreGlobalFreqCapping && internal_isLimitReachedForAdType()) || internal_isLimitReached(placement);
    }

    public void onNewSession() {
        synchronized (mSharedPrefs) {
            if (mFrequencyCapCache.size() > 0) {
                boolean modified = false;
                for (Map.Entry<String, Object> entry : mFrequencyCapCache.entrySet()) {
                    String placement = entry.getKey();
                    long capSession = getLongValue(entry.getValue(), FREQUENCY_SESSION);
                    // Only placements whose rule has a positive session value age here. The
                    // counter climbs on each call until it equals that value, and the next call
                    // clears both the counter and the count: with session 2 the counter goes 1,
                    // then 2, then resets, so the count clears on every third call.
                    if (capSession > 0) {
                        modified = true;
                        long session = getLongValue(mFrequencySessionCache, placement);
                        if (session < capSession) {
                            mFrequencySessionCache.put(placement, session+1);
                        }
                        // Reset
                        else {
                            mFrequencySessionCache.remove(placement);
                            if (mFrequencyCountCache.containsKey(placement)) {
                                mFrequencyCountCache.remove(placement);
                                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
                            }
                        }
                    }
                }
                // The session map is saved once after the loop, while the count map is saved at
                // each removal.
                if (modified) {
                    Common.saveMap(mSharedPrefs, FREQUENCY_SESSION_KEY, mFrequencySessionCache);
                }
            }
            // Cross-promo session caps age by the same rules, independently of the placement caps
            // above.
            if (mCrossPromoFrequencyCapCache.size() > 0) {
                boolean modified = false;
                for (Map.Entry<String, Object> entry : mCrossPromoFrequencyCapCache.entrySet()) {
                    String placement = entry.getKey();
                    long capSession = getLongValue(entry.getValue(), FREQUENCY_SESSION);
                    if (capSession > 0) {
                        modified = true;
                        long session = getLongValue(mCrossPromoFrequencySessionCache, placement);
                        if (session < capSession) {
                            mCrossPromoFrequencySessionCache.put(placement, session+1);
                        }
                        // Reset
                        else {
                            mCrossPromoFrequencySessionCache.remove(placement);
                            if (mCrossPromoFrequencyCountCache.containsKey(placement)) {
                                mCrossPromoFrequencyCountCache.remove(placement);
                                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                            }
                        }
                    }
                }
                if (modified) {
                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY, mCrossPromoFrequencySessionCache);
                }
            }
        }
    }

    public boolean shouldShowCrossPromo(@NonNull String placement) {
        synchronized (mSharedPrefs) {
            long count = getLongValue(mShowCount, placement);
            long spacing = getLongValue(mCrossPromoFrequencyCapCache.get(placement),FREQUENCY_SPACING);
            // With spacing s, a cross-promo passes only when the show count mod (s+1) equals s.
            // With spacing 2, counts 2, 5 and 8 pass, which is after every two plain shows;
            // spacing 0 lets every count pass.
            if (spacing == 0 || (count % (spacing + 1)) == spacing) {
                long capCount = getLongValue(mCrossPromoFrequencyCountCache, placement);
                long cap = getLongValue(mCrossPromoFrequencyCapCache.get(placement),FREQUENCY_CAP);
                // A cross-promo cap of 0 means unlimited here; otherwise the cross-promo count
                // must still be under the cap.
                return cap == 0 || capCount < cap;
            }
            return false;
        }
    }

    public void update(@NonNull Map<String, Object> values) {
        synchronized (mSharedPrefs) {
            // Placement rules come from values under this controller's ad type name; an absent or
            // empty entry wipes all placement caps and counts.
            Map<String, Object> frequencyMap = ConfigUtil.getMap(values, mAdvertisementType, Collections.EMPTY_MAP);
            if (frequencyMap.isEmpty()) {
                // Reset
                mFrequencyCountCache.clear();
                mFrequencyCapCache.clear();
                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
                Common.saveMap(mSharedPrefs, FREQUENCY_CAP_KEY, mFrequencyCapCache);
            } else {
                Map<String,Object> frequencyNewMap = Common.createMap();
                frequencyNewMap.putAll(frequencyMap);
                for (Map.Entry<String, Object> entry : frequencyNewMap.entrySet()) {
                    String placement = entry.getKey();
                    boolean frequencyReset = false;
                    // A count carries over unless its rule is not session-based and its timestamp
                    // differs from the stored one. For example, a stored 5 and a new 6 clear that
                    // placement's count, while a rule with session 3 keeps its count here and
                    // leaves the reset to onNewSession.
                    if (getLongValue(entry.getValue(), FREQUENCY_SESSION) <= 0) {
                        if ((getLongValue(entry.getValue(),FREQUENCY_TIMESTAMP) != getLongValue(mFrequencyCapCache.get(placement),FREQUENCY_TIMESTAMP))) {
                            if (mFrequencyCountCache.containsKey(placement)) {
                                mFrequencyCountCache.remove(placement);
                                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
                            }
                            frequencyReset = true;
                        }
                    }
                    // When the placement count was reset, the cross-promo count is cleared too;
                    // otherwise the same session and timestamp test decides. The sub-map then
                    // replaces that placement's cross-promo rule.
                    Map<String,Object> crossPromoFrequencyMap = (Map<String,Object>)Common.get((Map<String,Object>)entry.getValue(),"crossPromo");
                    if (crossPromoFrequencyMap != null) {
                        if (getLongValue(crossPromoFrequencyMap, FREQUENCY_SESSION) <= 0 || frequencyReset) {
                            if ((getLongValue(crossPromoFrequencyMap, FREQUENCY_TIMESTAMP) != getLongValue(mCrossPromoFrequencyCapCache.get(placement), FREQUENCY_TIMESTAMP) || frequencyReset)) {
                                if (mCrossPromoFrequencyCountCache.containsKey(placement)) {
                                    mCrossPromoFrequencyCountCache.remove(placement);
                                    Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
                                }
                            }
                        }
                        mCrossPromoFrequencyCapCache.put(placement, crossPromoFrequencyMap);
                    }
                }
                // The placement caps are replaced as a whole, so placements missing from the new
                // config lose their caps; their old counts stay stored but no longer limit
                // anything.
                mFrequencyCapCache = frequencyNewMap;
                Common.saveMap(mSharedPrefs, FREQUENCY_CAP_KEY, frequencyNewMap);
                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY, mCrossPromoFrequencyCapCache);

            }

            //Frequency cap for type
            Map<String,Object> frequencyMapForType = ConfigUtil.getMap(values,AD_TYPE_KEY,Collections.EMPTY_MAP);
            // Type-wide rules come from values under "type"; an empty entry wipes the type caps
            // and counts.
            if(frequencyMapForType.isEmpty()){
                //Reset
                mAdTypeFrequencyCountCache.clear();
                mAdTypeFrequencyCapCache.clear();
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY,mAdTypeFrequencyCountCache);
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY,mAdTypeFrequencyCapCache);
            }else{
                Map<String,Object> frequencyNewMapForType = Common.createMap();
                frequencyNewMapForType.putAll(frequencyMapForType);
                for(Map.Entry<String,Object> entry : frequencyNewMapForType.entrySet()){
                    String type = entry.getKey();
                    // Only the entry for this controller's type can clear its count, and it
                    // compares resetTimeStamp rather than timestamp.
                    if(type.equals(mAdvertisementType)) {
                        if (getLongValue(entry.getValue(), FREQUENCY_SESSION) <= 0) {
                            if ((getLongValue(entry.getValue(), FREQUENCY_RESET_TIMESTAMP) != getLongValue(mAdTypeFrequencyCapCache.get(type), FREQUENCY_RESET_TIMESTAMP))) {
                                if (mAdTypeFrequencyCountCache.containsKey(type)) {
                                    mAdTypeFrequencyCountCache.remove(type);
                                    Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);  
                                }
                            }
                        }
                    }
                }
                // The cap cache stores the map returned by ConfigUtil.getMap; the copy above is
                // used only for the loop.
                mAdTypeFrequencyCapCache = frequencyMapForType;
                Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY,frequencyMapForType);
            }
            

        }
    }

}
