/*
 * Robolectric tests that drive AndroidPlatform's consent check, consent form, consent dialog and
 * web view dialog against a launched TSMActivity, and check with NativeCalls.has which native
 * callbacks were made. Each test gets a fresh platform from start and idles the main looper so
 * that posted work runs. The dialog tests then find the dialog's WebView with webViewIn and call
 * its WebViewClient by hand with the page links the JavaScript side would send.
 */
package csdk.glucentralservices.util;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.await;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;
import com.sun.net.httpserver.HttpServer;

import csdk.glucentralservices.consent.ConsentUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndWebViewTest
{
    /**
     * The controller is kept, not only the activity, so a test can drive the activity through
     * pause, stop and destroy.
     */
    private ActivityController<TSMActivity> game;
    private TSMActivity activity;
    private AndroidPlatform platform;

    @Before
    public void start()
    {
        game = launch();
        activity = game.get();
        platform = new AndroidPlatform(activity);
        // AndroidPlatform keeps the region result in static fields, and these live on between
        // tests in the same JVM. Clearing them makes the first consent check in a test run the
        // full asynchronous check instead of answering from the cache.
        AndroidPlatform.mCMPRegionDetected = false; // each test is a fresh process
        AndroidPlatform.mCMPShouldShow = false;
    }

    /**
     * Depth-first search of a view tree: a WebView is returned itself, and a ViewGroup's children
     * are searched in order, with the first WebView found winning. Null means the tree holds none.
     */
    private static WebView webViewIn(View view)
    {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private int consentUIsListening() throws Exception
    {
        // Application offers no getter for its registered ActivityLifecycleCallbacks, so the
        // private list is read by reflection. toArray takes a snapshot, so the count does not walk
        // the live list.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        int count = 0;
        for (Object callback : ((List<?>) callbacks.get(activity.getApplication())).toArray())
            count += callback instanceof ConsentUI ? 1 : 0;
        return count;
    }

    @Test
    public void consentCheckAnswersNativeAndIsThenCached()
    {
        NativeCalls calls = new NativeCalls();
        // The first check, for id 1, is posted to the main looper, so idle() must run before its
        // answer 1 reaches native code.
        platform.requestCMPConsentInfo(1, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("AndroidPlatform.onRequestCMPConsentInfoComplete(1, 1)"));

        // The cached answer comes at once, on the caller's thread.
        platform.requestCMPConsentInfo(2, activity);
        // There is no idle() before this assert, so it passing right after the call proves the
        // answer was synchronous.
        assertTrue(calls.has("AndroidPlatform.onRequestCMPConsentInfoComplete(2, 1)"));

        // A failed check answers false.
        AndroidPlatform.mCMPRegionDetected = false;
        // Clearing the cached flag forces a new check, and finishing the activity first makes that
        // check fail, so id 3 is answered 0.
        activity.finish();
        platform.requestCMPConsentInfo(3, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.has("AndroidPlatform.onRequestCMPConsentInfoComplete(3, 0)"));
    }

    @Test
    public void consentFormAnswersWithTheStoredIabStrings()
    {
        // commit() writes synchronously, so the four IAB strings are stored before the form calls
        // read them; the completions below hand them back unchanged.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_PurposeConsents", "1101")
            .putString("IABTCF_PurposeLegitimateInterests", "0110")
            .putString("IABTCF_VendorConsents", "0001")
            .putString("IABTCF_AddtlConsent", "2~1.2~dv.3").commit();
        NativeCalls calls = new NativeCalls();

        // No privacy options before consent; no form for a child; an adult's form obtains consent.
        platform.showCMPConsentForm(3, activity, true, false);
        platform.showCMPConsentForm(4, activity, false, true);
        platform.showCMPConsentForm(5, activity, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Trace of the three answers: id 3 gets status 0, four nulls and an error text; id 4 gets
        // status 0 but still the stored strings; id 5 gets status 1 with the strings and no error.
        assertTrue(calls.has("AndroidPlatform.onShowCMPConsentFormComplete(3, 0, null, null, null, null, 2: privacy options are not required)"));
        assertTrue(calls.has("AndroidPlatform.onShowCMPConsentFormComplete(4, 0, 1101, 0110, 0001, 2~1.2~dv.3, null)"));
        assertTrue(calls.has("AndroidPlatform.onShowCMPConsentFormComplete(5, 1, 1101, 0110, 0001, 2~1.2~dv.3, null)"));
    }

    @Test
    public void consentDialogShowsThePagePassesEventAndStatusAndCloses() throws Exception
    {
        NativeCalls calls = new NativeCalls();
        // As the expected calls below show, 5 keys the completion and the callback deletion, and 6
        // keys the consent events. The JSON argument ends up in the page's info object.
        platform.showConsent(5, 6, activity, "{\"age_gate\":true}");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = webViewIn(dialog.getWindow().getDecorView());
        // The consent page is loaded as inline HTML with loadDataWithBaseURL, not from a URL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("function setUpConsentDialog(") && html.contains("consent://consent/?action="));

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Calling onPageFinished directly plays the page finishing, after which the client loads a
        // javascript: URL that calls setUpConsentDialog.
        client.onPageFinished(page, "");
        String setUp = shadowOf(page).getLastLoadedUrl();
        assertTrue(setUp.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
        // The escaped quotes show that info is sent as a JSON string inside args: the Java literal
        // app_icon\\\":\\\"data:image is the text app_icon\":\"data:image, and the icon travels as
        // a data URI.
        assertTrue(setUp.contains("age_gate") && setUp.contains("app_name") && setUp.contains("app_icon\\\":\\\"data:image"));

        // The links the page sends when the user accepts.
        assertTrue(client.shouldOverrideUrlLoading(page, "consent://consent/?action=load_complete&status=ok"));
        client.shouldOverrideUrlLoading(page, "consent://consent/?action=event&status=accepted");
        assertTrue(calls.has("AndroidPlatform.onConsentEvent(6, accepted)"));
        // The dismiss status is URL-encoded JSON that reaches native code decoded. After it, both
        // callback ids are deleted and the dialog is dismissed.
        client.shouldOverrideUrlLoading(page, "consent://consent/?action=dismiss&status="
            + URLEncoder.encode("{\"status\":\"accepted\"}", "UTF-8"));
        assertTrue(calls.has("AndroidPlatform.onShowConsentComplete(5, {\"status\":\"accepted\"})"));
        assertTrue(calls.has("AndroidPlatform.deleteConsentCallbacks(5, 6)"));
        assertFalse(dialog.isShowing());

        // The activity's end lets the consent UI go.
        assertEquals(1, consentUIsListening());
        // Taking the controller through pause, stop and destroy must unregister the one ConsentUI
        // counted just before.
        game.pause().stop().destroy();
        assertEquals(0, consentUIsListening());
    }

    @Test
    public void remoteConsentFormIsReadOffTheMainThread() throws Exception
    {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 on the loopback address lets the system pick a free port, and a backlog of 0
        // takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler signals that it was asked, then holds its reply until the test releases
        // answer or 5 seconds pass. This lets the test look at the page while the fetch is still
        // pending.
        server.createContext("/form.html", exchange -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] html = "<html>remote form</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        server.start();
        try {
            InetSocketAddress address = server.getAddress();
            platform.showConsent(5, 6, activity, "{\"consent_form_url\":\"http://" + address.getHostString() + ":"
                + address.getPort() + "/form.html\"}");
            // If the form were fetched on the main thread, this idle() would sit in the held
            // request until the 5-second timeout, and the page would already hold the form at the
            // null check below.
            shadowOf(Looper.getMainLooper()).idle();

            // The main thread goes on while the server has yet to answer.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            WebView page = webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // Null data shows the page has not been filled while the server still holds its reply.
            assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
            answer.countDown();
            // The fetch completes on another thread, so the test waits until the page data appears
            // instead of idling once.
            await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
            assertEquals("<html>remote form</html>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        } finally {
            // stop(0) in finally frees the port at once, even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void webViewOpensThePageAndReportsItsClose()
    {
        NativeCalls calls = new NativeCalls();
        // A plain URL is loaded directly with loadUrl, unlike the consent page's inline HTML.
        platform.showWebView(7, activity, "http://127.0.0.1:8080/news.html", "{}");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = webViewIn(dialog.getWindow().getDecorView());
        assertEquals("http://127.0.0.1:8080/news.html", shadowOf(page).getLastLoadedUrl());
        // The completion for id 7 must not come while the page is still open.
        assertFalse(calls.has("AndroidPlatform.onShowWebViewComplete"));

        // Back dismisses the dialog, and idle() lets posted work run before checking the report:
        // status closed and a null last argument.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(calls.has("AndroidPlatform.onShowWebViewComplete(7, {\"status\":\"closed\"}, null)"));
    }
}
