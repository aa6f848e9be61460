/*
 * Plays one Play Games story through GooglePlayServicesWrapper under Robolectric: a silent login
 * that fails, an interactive login that is cancelled and then completed, achievements, the
 * activity's stop and restart, and logout. Each step checks what native received, read through
 * NativeCalls, and what the activity started for a result. The client and the sign-in are
 * process-wide, so the steps depend on their order and stay in one test. idle() runs the main
 * looper's pending work before the checks that follow it.
 */
package com.ea.gp.simsmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesWrapperTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The achievement's state as Play Games loads it. */
    private static int state(final String id)
    {
        // Stays -1 when the id is not among the loaded achievements.
        final int[] state = { -1 };
        // true forces a fresh load, so the state reflects the unlock just made.
        Games.Achievements.load(GooglePlayServicesWrapper.mGoogleApiClient, true).setResultCallback(
            new com.google.android.gms.common.api.ResultCallback<Achievements.LoadAchievementsResult>() {
                public void onResult(Achievements.LoadAchievementsResult r) {
                    AchievementBuffer b = r.getAchievements();
                    for (int i = 0; i < b.getCount(); i++)
                        if (b.get(i).getAchievementId().equals(id))
                            state[0] = b.get(i).getState();
                }
            });
        // Idling lets the result callback run, which fills state[0] before it is returned.
        idle();
        return state[0];
    }

    // All of Play Games in one story: the client and the account sign-in are process-wide.
    @Test
    public void loginSilentThenInteractiveAchievementsLogoutAndTheActivitysStartAndStop()
    {
        ActivityController<TSMActivity> c = NativeCalls.launch();
        TSMActivity activity = c.get();
        ShadowActivity shadow = shadowOf(activity);
        GooglePlayServicesWrapper games = new GooglePlayServicesWrapper();
        games.initializeGooglePlayServices();
        // Watches from here, so only calls caused by the logins below are counted.
        NativeCalls calls = new NativeCalls();

        // Silent: the account has not signed in on this device, so native hears of failure and no screen opens.
        games.Login(11, true);
        idle();
        assertTrue(calls.has("GooglePlayServicesWrapper.NativeLoginCallback(0, 0, 11)"));
        // Nothing was started for a result, so no sign-in screen opened.
        assertNull(shadow.getNextStartedActivityForResult());
        assertFalse(games.GetSessionValid());

        // Interactive: the sign-in screen opens; the user backs out, which native hears as cancelled.
        games.Login(12, false);
        idle();
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        assertEquals(468721, screen.requestCode);
        // Delivers a cancelled result to the activity, which is how the wrapper hears of it.
        shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertTrue(calls.has("GooglePlayServicesWrapper.NativeLoginCallback(1, 0, 12)"));

        // Again, and the user signs in on the screen: the client connects and native hears of success.
        games.Login(13, false);
        idle();
        screen = shadow.getNextStartedActivityForResult();
        // Runs the sign-in screen with the intent the wrapper sent; it finishes at once with a
        // result code.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, screen.intent).setup().get();
        assertTrue(signIn.isFinishing());
        // Its result goes back to the game activity just as a real sign-in would.
        shadow.receiveResult(screen.intent, shadowOf(signIn).getResultCode(), null);
        // Still in progress until the connection completes on the main looper.
        assertTrue(games.GetLoginInProgress());
        idle();
        assertTrue(calls.has("GooglePlayServicesWrapper.NativeLoginCallback(0, 1, 13)"));
        assertTrue(games.GetSessionValid());
        // A login the game asked for is not reported as a session change.
        assertFalse(games.GetSessionChanged());
        // Already connected: answered at once.
        games.Login(14, false);
        // No idle is needed here: a connected client answers synchronously.
        assertTrue(calls.has("GooglePlayServicesWrapper.NativeLoginCallback(0, 1, 14)"));

        // Achievements: the screen's result goes to native with the object given; only the named one unlocks.
        games.ShowAchievements(21);
        ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
        assertEquals(468724, shown.requestCode);
        shadow.receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result reaches native together with the 21 that was passed in.
        assertTrue(calls.has("GooglePlayServicesWrapper.NativeShowAchievementsResultCallback(0, 21)"));
        // Both achievements start out revealed, so any change to first_job would show in the check
        // below.
        Games.revealAchievement("first_home");
        Games.revealAchievement("first_job");
        games.UnlockAchievement("first_home");
        idle();
        assertEquals(Achievement.STATE_UNLOCKED, state("first_home"));
        assertEquals(Achievement.STATE_REVEALED, state("first_job"));

        // The activity's stop disconnects; its start reconnects silently, seen by native as a session change.
        c.pause().stop();
        assertFalse(games.GetSessionValid());
        // restart runs start and resume again.
        c.restart();
        idle();
        assertTrue(games.GetSessionValid());
        assertTrue(games.GetSessionChanged());
        // GetSessionChanged clears itself when read: true once, then false.
        assertFalse(games.GetSessionChanged());

        games.Logout();
        assertFalse(games.GetSessionValid());
        games.ShowAchievements(22);
        // With no session, ShowAchievements opens nothing.
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
