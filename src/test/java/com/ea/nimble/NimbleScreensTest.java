/*
 * Drives the activities the native game opens through the framework, from a launched game activity
 * under Robolectric: the login web page, its custom-tab path, the HTML ad page and the store page,
 * plus one configuration read. Each static show call makes the game start an activity. opened()
 * takes that started intent, checks its target class and builds the screen from it, as the system
 * would. The shared callback records every URL it is handed, so a test can compare the full
 * ordered list of answers.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The screens the native game opens through the framework, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class NimbleScreensTest
{
    /**
     * Screens are started from this activity, so its shadow holds their intents.
     */
    private TSMActivity game;
    /** The URLs the login callback was told, in order. */
    private final List<String> told = new ArrayList<String>();
    /**
     * Records the URL, then acknowledges it at once by running onHandled.
     */
    private final WebViewCallback callback = (url, onHandled) -> { told.add(url); onHandled.run(); };

    @Before
    public void startTheGame()
    {
        // A fresh core for each test, so launch starts the program from scratch.
        BaseCore.destroy();
        game = launch().get();
    }

    /** The screen the game was asked to start, built from the intent it was started with. */
    private <T extends Activity> ActivityController<T> opened(Class<T> screen)
    {
        // Takes the oldest started intent; the class-name check confirms which screen was opened.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create through resume; idling the main looper then lets posted work, such as
        // the first page load, finish.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Queues a marker job on the worker thread and waits up to two seconds for it to run, so
     * reports queued earlier have had their turn.
     */
    private static void drainWorker() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        Utility.runOnWorkerThread(done::countDown);
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void loginPageHandsTheFirstRedirectUrlToTheCallback()
    {
        WebView.showAuthView("https://login.test/auth", "https://app.test/done", callback);
        WebView screen = opened(WebView.class).get();
        // No custom-tab service is registered here, so the screen uses its own web view and loads
        // the auth URL.
        assertEquals("https://login.test/auth", shadowOf(screen.m_webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(screen.m_webView).getWebViewClient();

        // A URL that does not match the redirect loads normally and the screen stays open.
        assertFalse(client.shouldOverrideUrlLoading(screen.m_webView, "https://login.test/next"));
        assertFalse(screen.isFinishing());
        // A URL that begins with the redirect is intercepted and the screen finishes.
        assertTrue(client.shouldOverrideUrlLoading(screen.m_webView, "https://app.test/done?code=42"));
        assertTrue(screen.isFinishing());
        // The callback let go of itself once it had the URL: later pages tell nobody.
        client.onPageStarted(screen.m_webView, "https://app.test/done?code=43", null);
        // Only one entry, so the later page start reached no callback.
        assertEquals(List.of("https://app.test/done?code=42"), told);
    }

    @Test
    public void loginPageTellsAnEmptyUrlOnBackAndOnAMissingRedirect()
    {
        WebView.showAuthView("https://login.test/auth", "https://app.test/done", callback);
        WebView screen = opened(WebView.class).get();
        // Back finishes the screen and tells the callback an empty URL.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // A null redirect makes the screen finish as soon as it opens, again with an empty URL.
        WebView.showAuthView("https://login.test/auth", null, callback);
        assertTrue(opened(WebView.class).get().isFinishing());
        assertEquals(List.of("", ""), told);
    }

    @Test
    public void loginPageReopenedWithTheRedirectHandsItToTheCallback()
    {
        WebView.showAuthView("https://login.test/auth", "https://app.test/done", callback);
        ActivityController<WebView> c = opened(WebView.class);
        // Delivers the redirect as a new VIEW intent to the running screen; the screen finishes
        // and passes on the full URL, query included.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.test/done?code=7")));
        assertTrue(c.get().isFinishing());
        assertEquals(List.of("https://app.test/done?code=7"), told);
    }

    @Test
    public void loginPageOpensACustomTabInChromeAndTellsItsRedirectOrAnEmptyUrlWhenItIsLeft()
    {
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        // Registers a service for the custom-tabs action in the com.android.chrome package, so the
        // login screen finds a custom-tab provider and takes that path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(chrome);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(chrome,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));

        // Two passes on fresh screens: first the user leaves the tab, then the redirect completes;
        // each pass adds one entry to told.
        for (boolean redirected : new boolean[] { false, true }) {
            WebView.showAuthView("https://login.test/auth", "com.ea.gp.simsmobile.auth://done", callback);
            WebView screen = opened(WebView.class).get();
            // The custom-tab path creates no web view.
            assertNull(screen.m_webView);
            ShadowActivity.IntentForResult forTab = shadowOf(screen).getNextStartedActivityForResult();
            // The request code the login screen uses when it asks the tab host for a result.
            assertEquals(100, forTab.requestCode);

            // Built from the intent the screen asked a result for; on setup the host starts the
            // browser tab and stays open, waiting.
            ActivityController<CustomTabActivity> tabHost = Robolectric.buildActivity(CustomTabActivity.class, forTab.intent).setup();
            Intent tab = shadowOf(tabHost.get()).getNextStartedActivity();
            assertEquals("com.android.chrome", tab.getPackage());
            assertEquals("https://login.test/auth", tab.getDataString());
            assertFalse(tabHost.get().isFinishing());

            if (redirected) {
                // The browser views the redirect URL; the app's entry for it hands it to the waiting tab host.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.ea.gp.simsmobile.auth://done?code=5")).addCategory(Intent.CATEGORY_BROWSABLE);
                ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
                // The manifest maps this browsable VIEW URL to CustomTabRedirectActivity.
                assertEquals(CustomTabRedirectActivity.class.getName(), entry.activityInfo.name);
                Activity redirect = Robolectric.buildActivity(CustomTabRedirectActivity.class, view).setup().get();
                // The redirect activity starts an intent, which reaches the waiting tab host as a
                // new intent carrying the URL.
                tabHost.newIntent(shadowOf(redirect).getNextStartedActivity());
            } else {
                // Pausing and resuming with no new intent is how the host sees the user come back
                // from the tab without a redirect; it finishes with an empty URL.
                tabHost.pause().resume();
            }
            assertTrue(tabHost.get().isFinishing());
            // The host's result code and data go back to the login screen, which finishes and
            // tells the callback.
            shadowOf(screen).receiveResult(forTab.intent, shadowOf(tabHost.get()).getResultCode(), shadowOf(tabHost.get()).getResultIntent());
            assertTrue(screen.isFinishing());
        }
        // The empty URL from the first pass, then the redirect with its query.
        assertEquals(List.of("", "com.ea.gp.simsmobile.auth://done?code=5"), told);
    }

    @Test
    public void adPageTellsNativeOfATouchAndOfTheXWhichClosesIt() throws Exception
    {
        // Created before the ad opens, so its calls are recorded.
        NativeCalls calls = new NativeCalls();
        HtmlAdActivity.showAdURL("https://ads.test/ad.html");
        HtmlAdActivity ad = opened(HtmlAdActivity.class).get();
        assertEquals("Ad", ad.getTitle().toString());
        // The ad screen registers itself as the current activity.
        assertSame(ad, ApplicationEnvironment.getCurrentActivity());
        // The page is the first child of the first layout under the content view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        android.webkit.WebView page = (android.webkit.WebView) layout.getChildAt(0);
        assertEquals("https://ads.test/ad.html", shadowOf(page).getLastLoadedUrl());

        // A down and up pair make one tap; the click report goes through the worker thread, hence
        // the drain before checking.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        drainWorker();
        assertTrue(calls.has("HtmlAdActivity.onAdClicked()"));
        assertFalse(calls.has("HtmlAdActivity.onDismiss()"));
        // A touch reports a click but does not close the ad.
        assertFalse(ad.isFinishing());

        // The close control has view id 666; clicking it reports dismissal and finishes the
        // screen.
        ad.findViewById(666).performClick();
        drainWorker();
        assertTrue(calls.has("HtmlAdActivity.onDismiss()"));
        assertTrue(ad.isFinishing());
        // Exactly one click and one dismissal, in that order, with the other native calls filtered
        // out.
        assertEquals(List.of("HtmlAdActivity.onAdClicked()", "HtmlAdActivity.onDismiss()"),
                calls.lines().stream().filter(l -> l.startsWith("HtmlAdActivity.")).toList());
    }

    @Test
    public void aDecimalManifestValueIsReadAsDeclared()
    {
        // The platform keeps a manifest value such as "1.5" as a Float.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData.putFloat("test.scale", 1.5f);
        // The Float is widened to double; 1.5 is exact as a float, so a delta of zero holds.
        assertEquals(1.5, NimbleApplicationConfiguration.getConfigValueAsDouble("test.scale", 1.0), 0);
        // A missing key yields the given default.
        assertEquals(1.0, NimbleApplicationConfiguration.getConfigValueAsDouble("test.absent", 1.0), 0);
    }

    @Test
    public void storePageOpensTheMarketOrElseTheWebPage()
    {
        // Activity checks are off by default in the shadow application, so the market intent
        // starts.
        assertTrue(GooglePlayStoreViewActivity.showProduct("com.test.game"));
        assertEquals("market://details?id=com.test.game", shadowOf(game).getNextStartedActivity().getDataString());

        // No store app, only a browser.
        String web = "https://play.google.com/store/apps/details?id=com.test.game";
        // With checks on, an intent that nothing resolves cannot start, and there is no store app;
        // showProduct still returns true because it falls back to the web URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.test.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertTrue(GooglePlayStoreViewActivity.showProduct("com.test.game"));
        assertEquals(web, shadowOf(game).getNextStartedActivity().getDataString());
        // Only the web intent was started after the market one failed.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
