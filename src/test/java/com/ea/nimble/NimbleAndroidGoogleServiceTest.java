/*
 * Runs the Google sign-in component under Robolectric by launching the game activity and driving
 * the sign-in screen by hand. It then checks three things: the component's state, the state-change
 * reports that NativeCalls records, and the auto-login values the component saves. Results arrive
 * first on the main looper and then on the framework's worker thread, so every asynchronous step
 * is followed by idle() before anything is asserted. The long test takes one account through
 * login, user info, server auth code, a relaunch with silent auto-login, logout and a last
 * relaunch.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NimbleAndroidGoogleServiceTest
{
    /**
     * The call NativeCalls records whenever the component reports a state change to native;
     * counting it shows how many transitions native was told about.
     */
    private static final String STATE_CHANGE = "NimbleAndroidGoogleServiceImpl.notifyStateChange()";
    /**
     * One of the scopes passed to login; the saved scope list is compared against it.
     */
    private static final String GAMES = "https://www.googleapis.com/auth/games";

    /** What a request was answered with. */
    private static class Answer implements INimbleAndroidGoogleService.RequestCallback
    {
        /**
         * data and error hold the last answer a request delivered, so a test can read it after the
         * call returns.
         */
        Map<String, Object> data;
        Error error;
        /**
         * Counts deliveries, so a test can tell a callback that fired once from one that never
         * fired or fired twice.
         */
        int count;

        public void callback(Map<String, Object> data, Error error)
        {
            this.data = data;
            this.error = error;
            count++;
        }
    }

    /** A fresh start of the framework, with the device's account signed out (as the other tests expect it too). */
    @Before
    @After
    public void signedOutFreshFramework()
    {
        // Runs both before and after each test, so even a failing test leaves no live framework
        // for the next one; destroying the core drops the component, so the next launch rebuilds
        // it from persistence.
        BaseCore.destroy();
        // Clears the device account, so a silent sign-in fails until a test signs in through the
        // screen.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    /**
     * Starts the activity with a MAIN/LAUNCHER intent, as the system would, and setup runs it
     * through create, start and resume; the idle afterwards lets startup work such as a silent
     * auto-login finish before the caller reads the state.
     */
    private static ActivityController<TSMActivity> launch()
    {
        ActivityController<TSMActivity> c = Robolectric.buildActivity(TSMActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return c;
    }

    /** Runs the main looper's posted work, then waits for the framework's worker thread to tell native. */
    private static void idle()
    {
        // The main looper goes first, because work posted there may itself queue jobs on the
        // worker thread.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // A marker job queued behind whatever is already on the worker thread; the wait ends when
        // the marker runs.
        Utility.runOnWorkerThread(done::countDown);
        try {
            // The two-second bound turns a stalled worker into a failed assertion instead of a
            // hung test.
            assertTrue(done.await(2, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Persistence persistence()
    {
        // The document where the component keeps its autoLogin flag and loginScopes; the tests
        // read it to see what a relaunch will find.
        return PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
    }

    @Test
    public void signsInGivesAuthCodeAndUserInfoLogsInAgainAtLaunchAndLogsOutReportingEachState()
    {
        // Created before launch, so the state report made at startup is counted; that report is
        // the single call checked below.
        NativeCalls calls = new NativeCalls();
        ActivityController<TSMActivity> c = launch();
        NimbleAndroidGoogleServiceImpl google = NimbleAndroidGoogleServiceImpl.getComponent();
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, google.getState());
        assertEquals(1, calls.count(STATE_CHANGE));

        // Not signed in on the device: the silent try fails, so the sign-in screen opens; the user signs in there.
        Answer login = new Answer();
        ArrayList<String> scopes = new ArrayList<String>(Arrays.asList(GAMES, "email"));
        google.login(scopes, login);
        idle();
        ShadowActivity shadow = shadowOf(c.get());
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        // The component is expected to start the sign-in screen with this request code; its result
        // is passed back below with the same intent.
        assertEquals(43214, screen.requestCode);
        // Runs the sign-in activity built from the started intent and hands its result code and
        // data back to the game activity, as if the user finished signing in.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, screen.intent).setup().get();
        shadow.receiveResult(screen.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
        assertEquals(1, login.count);
        assertNull(login.error);
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_IN, google.getState());
        // Two reports in all: LOGGED_OUT at launch, then LOGGED_IN.
        assertEquals(2, calls.count(STATE_CHANGE));
        // A successful login saves the auto-login flag and the exact scope list, which the
        // relaunch below depends on.
        assertTrue(persistence().getBoolValue("autoLogin"));
        assertEquals(scopes, persistence().getValue("loginScopes"));

        Answer info = new Answer();
        // No idle is needed before the asserts, so this answer arrives before the call returns;
        // fields with no value are left out of the map instead of being set to null.
        google.requestUserInfo(info);
        assertNull(info.error);
        assertEquals("player", info.data.get("displayName"));
        assertTrue(Utility.validString((String) info.data.get("playerId")));
        assertFalse(info.data.containsKey("iconImageUri"));
        assertFalse(info.data.containsKey("title"));

        Answer code = new Answer();
        // The auth code arrives asynchronously, hence the idle before checking it; the state stays
        // LOGGED_IN afterwards.
        google.requestServerAuthCode("server-client", code);
        idle();
        assertNull(code.error);
        assertTrue(Utility.validString((String) code.data.get("serverAuthCode")));
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_IN, google.getState());

        // The same scopes again: nothing to do.
        Answer again = new Answer();
        // The same two scopes in the opposite order still count as already logged in, so the
        // comparison ignores order.
        google.login(new ArrayList<String>(Arrays.asList("email", GAMES)), again);
        assertEquals(NimbleGoogleError.Code.ACCOUNT_ALREADY_LOGGED_IN.intValue(), again.error.getCode());

        // The app quits and starts again: the saved auto-login signs in silently, with no screen.
        c.get().finish();
        // Ends the activity fully, as a real quit would; a fresh NativeCalls then counts only what
        // the new launch reports.
        c.pause().stop().destroy();
        calls = new NativeCalls();
        c = launch();
        google = NimbleAndroidGoogleServiceImpl.getComponent();
        // The saved flag made startup sign in silently: LOGGED_IN, no sign-in screen started, and
        // exactly one report for this launch.
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_IN, google.getState());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        assertEquals(1, calls.count(STATE_CHANGE));

        google.logout();
        idle();
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, google.getState());
        assertEquals(2, calls.count(STATE_CHANGE));
        // Logout removes both saved keys, so no later launch will try auto-login.
        assertFalse(persistence().hasKey("autoLogin"));
        assertFalse(persistence().hasKey("loginScopes"));
        Answer noInfo = new Answer();
        google.requestUserInfo(noInfo);
        assertEquals(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED.intValue(), noInfo.error.getCode());
        Answer noCode = new Answer();
        google.requestServerAuthCode("server-client", noCode);
        assertEquals(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED.intValue(), noCode.error.getCode());
        // A request that fails delivers only the error, with null data.
        assertNull(noCode.data);

        // Signed out on the device too: the next start stays logged out.
        c.get().finish();
        c.pause().stop().destroy();
        launch();
        // With no saved flag, startup reports LOGGED_OUT and opens no screen.
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, NimbleAndroidGoogleServiceImpl.getComponent().getState());
    }

    @Test
    public void aCancelledSignInAnswersCancelledAndStaysLoggedOut()
    {
        ActivityController<TSMActivity> c = launch();
        NimbleAndroidGoogleServiceImpl google = NimbleAndroidGoogleServiceImpl.getComponent();
        // Created after launch, so the startup report is not counted; the zero checked below means
        // the cancel caused no transition.
        NativeCalls calls = new NativeCalls();
        Answer login = new Answer();
        // Null scopes are accepted; the silent try still fails and the sign-in screen opens.
        google.login(null, login);
        idle();
        ShadowActivity shadow = shadowOf(c.get());
        // Returns RESULT_CANCELED with no data, as when the user backs out of the screen.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED.intValue(), login.error.getCode());
        assertEquals(INimbleAndroidGoogleService.State.LOGGED_OUT, google.getState());
        assertEquals(0, calls.count(STATE_CHANGE));
        // A cancelled login saves nothing.
        assertFalse(persistence().hasKey("autoLogin"));
    }

    @Test
    public void withoutTheGamesAppIdInTheManifestTheServiceIsDisabled()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Removes the games app id from the application meta-data before launch, so the component
        // finds none at startup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
        NativeCalls calls = new NativeCalls();
        launch();
        assertEquals(INimbleAndroidGoogleService.State.DISABLED, NimbleAndroidGoogleServiceImpl.getComponent().getState());
        // DISABLED is reported to native once, at startup.
        assertEquals(1, calls.count(STATE_CHANGE));
    }
}
