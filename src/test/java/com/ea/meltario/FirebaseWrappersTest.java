/*
 * Calls the Firebase and Crashlytics wrappers as native does after launch, and checks what reaches
 * native and what the shadowed Firebase objects hold. Remote config must dump every default key to
 * native before announcing that config is available, then answer typed lookups. Analytics and
 * Crashlytics calls must show up on the shared Firebase instances. Asynchronous results are
 * awaited by idling the main looper.
 */
package com.ea.meltario;

import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;
import com.ea.meltario.crashlytics.CrashlyticsWrapper;
import com.ea.meltario.firebase.FirebaseWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The Firebase and Crashlytics wrappers, called as the native game calls them once TSMActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseWrappersTest
{
    private static void idle()
    {
        // Runs queued main-looper work so asynchronous Firebase results have arrived before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteConfigSendsEachDefaultThenConfigAvailableAndAnswersTheDefaults()
    {
        // Init is given the launched activity before any other FirebaseWrapper call.
        FirebaseWrapper.Init(launch().get());
        NativeCalls calls = new NativeCalls();
        FirebaseWrapper.InitRemoteConfig("remote_config_defaults", true);
        idle();

        List<String> lines = calls.lines();
        // Three key-value dumps come first in any order, each with an empty third argument, and
        // nativeonConfigAvailable comes last.
        assertEquals(4, lines.size());
        assertTrue(lines.subList(0, 3).containsAll(Arrays.asList(
                "FirebaseWrapper.nativedumpKeyValue(welcome_text, Hello, )",
                "FirebaseWrapper.nativedumpKeyValue(events_enabled, true, )",
                "FirebaseWrapper.nativedumpKeyValue(max_retries, 3, )")));
        assertEquals("FirebaseWrapper.nativeonConfigAvailable()", lines.get(3));
        assertEquals("Hello", FirebaseWrapper.GetStringValue("welcome_text"));
        assertTrue(FirebaseWrapper.GetBoolValue("events_enabled"));
        // Numbers come back as doubles, so the default 3 reads as 3.0.
        assertEquals(3.0, FirebaseWrapper.GetNumberValue("max_retries"), 0);
        // A key with no default answers the static values.
        assertEquals("", FirebaseWrapper.GetStringValue("absent"));
        assertFalse(FirebaseWrapper.GetBoolValue("absent"));
        assertEquals(0.0, FirebaseWrapper.GetNumberValue("absent"), 0);

        // The fetch succeeded, so a recheck fetches nothing again.
        NativeCalls recheck = new NativeCalls();
        FirebaseWrapper.RecheckConfigDownload();
        idle();
        assertTrue(recheck.lines().isEmpty());
    }

    @Test
    public void missingDefaultsResourceStillEndsInConfigAvailableWithNoKeys()
    {
        FirebaseWrapper.Init(launch().get());
        NativeCalls calls = new NativeCalls();
        // A defaults resource that does not exist still ends with config available, and no key is
        // dumped.
        FirebaseWrapper.InitRemoteConfig("no_such_defaults", false);
        idle();

        assertEquals(Arrays.asList("FirebaseWrapper.nativeonConfigAvailable()"), calls.lines());
        assertEquals("", FirebaseWrapper.GetStringValue("welcome_text"));
    }

    @Test
    public void analyticsKeepsCollectionFlagEventsWithLongParamsAndUserId()
    {
        Activity activity = launch().get();
        FirebaseWrapper.Init(activity);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // Collection starts off and is switched on only by EnableAnalytics(true).
        assertFalse(analytics.isCollectionEnabled());
        FirebaseWrapper.EnableAnalytics(true);
        assertTrue(analytics.isCollectionEnabled());

        HashMap<String, String> params = new HashMap<String, String>();
        // A key ending in _TO_LONG is logged without that suffix and with a long value. So
        // score_TO_LONG with "42" arrives as score 42L, while mode stays the string live.
        params.put("score_TO_LONG", "42");
        params.put("mode", "live");
        FirebaseWrapper.LogEvent("level_end", params);
        FirebaseWrapper.SetUserID("player-7");

        List<Pair<String, Bundle>> events = analytics.getEvents();
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("level_end", last.first);
        assertEquals(2, last.second.size());
        assertEquals(42L, last.second.get("score"));
        assertEquals("live", last.second.get("mode"));
        assertEquals("player-7", analytics.getUserId());

        // The installation id is fetched asynchronously. After idling, GetInstanceID must equal
        // the id FirebaseInstallations gives.
        FirebaseWrapper.CacheInstanceId();
        idle();
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), FirebaseWrapper.GetInstanceID());
        FirebaseWrapper.Shutdown();
    }

    @Test
    public void crashlyticsKeepsLogLinesKeysAndUserIdentifier()
    {
        launch();
        CrashlyticsWrapper.Init();
        CrashlyticsWrapper.Log("entered build mode");
        CrashlyticsWrapper.SetKey("lot", "12");
        CrashlyticsWrapper.SetUserIdentifier("player-7");

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Init turns collection on, and the log line, custom key and user id are all kept by the
        // shared FirebaseCrashlytics instance.
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
        assertTrue(crashlytics.getLogs().contains("entered build mode"));
        assertEquals("12", crashlytics.getCustomKeys().get("lot"));
        assertEquals("player-7", crashlytics.getUserId());
        // The emulated API level is 35, so the check passes for 35 and fails for 36.
        assertTrue(CrashlyticsWrapper.isAtLeastAPI(35));
        assertFalse(CrashlyticsWrapper.isAtLeastAPI(36));
    }
}
