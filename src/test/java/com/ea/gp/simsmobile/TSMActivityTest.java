/*
 * Drives TSMActivity under Robolectric and checks what it hands on. Every lifecycle, surface and
 * input callback must reach the registered game components. Platform helpers must answer from the
 * shadowed device, and notification URLs, splash state and audio focus changes must reach native.
 * The static launch helper builds and starts the activity, and each NativeCalls instance records
 * the native calls made after its creation. Where a step's effect appears only on the main thread,
 * the main looper is idled before the result is read.
 */
package com.ea.gp.simsmobile;

import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.GameComponent;
import com.ea.ironmonkey.components.SplashScreenComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSMActivityTest
{
    /** Records the callbacks ComponentManager hands on. */
    static class Probe extends GameComponent
    {
        /**
         * Each callback appends one label, some carrying an argument such as the request code or
         * surface width, so tests can check arrival and, at launch, exact order.
         */
        final List<String> seen = new ArrayList<String>();
        @Override public void onStart() { seen.add("start"); }
        @Override public void onResume() { seen.add("resume"); }
        @Override public void onPause() { seen.add("pause"); }
        @Override public void onStop() { seen.add("stop"); }
        @Override public void onRestart() { seen.add("restart"); }
        @Override public void onDestroy() { seen.add("destroy"); }
        @Override public void onNewIntent(Intent i) { seen.add("newIntent"); }
        @Override public void onActivityResult(int rq, int rs, Intent d) { seen.add("result " + rq); }
        @Override public void onBackPressed() { seen.add("back"); }
        @Override public void onWindowFocusChanged(boolean f) { seen.add("focus " + f); }
        @Override public void onConfigurationChanged(android.content.res.Configuration c) { seen.add("config"); }
        @Override public void surfaceCreated(SurfaceHolder h) { seen.add("surfaceCreated"); }
        @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { seen.add("surfaceChanged " + w); }
        @Override public void surfaceDestroyed(SurfaceHolder h) { seen.add("surfaceDestroyed"); }
        @Override public void onCreate(Activity a, android.os.Bundle b) { seen.add("create " + a.getClass().getSimpleName()); }
        @Override public void createSurface(android.view.SurfaceView v, android.view.ViewGroup parent)
        {
            // Records whether the surface view is already attached to the parent it is given, so
            // launch can require attachment before this callback.
            seen.add("createSurface " + (v.getParent() == parent));
        }
    }

    @Test
    public void launchCreatesTheGameAndEveryCallbackReachesTheComponents()
    {
        Probe probe = new Probe();
        // The probe goes on the shared ComponentManager singleton before launch so it sees the
        // creation callbacks. The finally block removes it so later tests do not keep feeding it
        // events.
        ComponentManager.getInstance().add(probe);
        try {
            ActivityController<TSMActivity> c = launch();
            TSMActivity activity = c.get();
            assertSame(activity, GameActivity.GetInstance());
            assertSame(activity.findViewById(R.id.surfaceview), activity.getSurfaceView());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
            assertNotNull(TSMActivity.localNotif);
            // Launch order is compared exactly: the surface is created and attached, then
            // onCreate, start and resume follow, and any extra or missing callback fails.
            assertEquals(Arrays.asList("createSurface true", "create TSMActivity", "start", "resume"), probe.seen);

            SurfaceHolder holder = activity.getSurfaceView().getHolder();
            // No real surface exists here, so the test calls each registered holder callback
            // itself. The width 640 shows up in the probe as surfaceChanged 640.
            for (SurfaceHolder.Callback callback : shadowOf(activity.getSurfaceView()).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 640, 480);
                callback.surfaceDestroyed(holder);
            }
            // Restart sits between stop and start, the only path here that produces the restart
            // callback.
            c.pause().stop().restart().start().resume();
            c.newIntent(new Intent());
            activity.openURL("https://example.org/");
            // Answers the browser intent started by openURL, so its request code reaches the
            // components and is recorded as result 1000.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            activity.onBackPressed();
            c.windowFocusChanged(true);
            c.configurationChange();
            c.pause().stop().destroy();
            // After the whole run only presence is checked, not order or count.
            for (String callback : new String[] { "surfaceCreated", "surfaceChanged 640", "surfaceDestroyed", "pause", "stop", "restart", "newIntent", "back",
                    "focus true", "config", "result 1000", "destroy" })
                assertTrue(callback, probe.seen.contains(callback));
        } finally {
            ComponentManager.getInstance().remove(probe);
        }
    }

    @Test
    public void platformCallsAnswerFromTheDevice()
    {
        TSMActivity activity = launch().get();
        Context context = RuntimeEnvironment.getApplication();

        // With no activity resolving the URL, CanOpenURL answers false. Registering a browser
        // ResolveInfo for the same VIEW intent makes it true.
        assertFalse(TSMActivity.CanOpenURL("https://example.org/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")), browser);
        assertTrue(TSMActivity.CanOpenURL("https://example.org/"));

        NativeCalls calls = new NativeCalls();
        activity.openURL("https://example.org/page");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse("https://example.org/page"), started.intent.getData());
        // openURL starts the VIEW intent for a result under kActivityResultOpenURL.
        assertEquals(TSMActivity.kActivityResultOpenURL, started.requestCode);
        // A cancelled result must not reach native. Only RESULT_OK, here with the started intent
        // as data, produces nativeOnOpenURL with the page URL.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(calls.has("TSMActivity.nativeOnOpenURL"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
        assertTrue(calls.has("TSMActivity.nativeOnOpenURL(https://example.org/page)"));

        TSMActivity.CopyText("copied text");
        // The clipboard is read only after the main looper is idled, since the copy is expected to
        // run there.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The installer name is set on the shadow package manager, so the getter must read it from
        // there for this package.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", TSMActivity.getApplicationInstallerPackageName());
        assertEquals(R.drawable.icon_notification, activity.GetIconID());
        assertTrue(activity.TimeSpentInStartup() > 0);
        assertTrue(TSMActivity.hasPermanentMenuKey(android.view.ViewConfiguration.get(activity)));
        // With the shadow setting turned off the same check must answer false, so the result
        // follows ViewConfiguration rather than a constant.
        org.robolectric.shadows.ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertFalse(TSMActivity.hasPermanentMenuKey(android.view.ViewConfiguration.get(activity)));
        // enableImmersive may answer either way. The check only requires the sticky immersive flag
        // to be on after focus exactly when enableImmersive returned true.
        boolean immersive = activity.enableImmersive();
        activity.onWindowFocusChanged(true);
        assertEquals(immersive, 0 != (activity.getWindow().getDecorView().getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    @Test
    public void launchUrlOfANotificationReachesNative()
    {
        NativeCalls calls = new NativeCalls();
        // A launchURL extra without the PushNotification flag counts as a local notification. In
        // the later intent, the flag set to true makes the same extra a push.
        ActivityController<TSMActivity> c = launch(new Intent(Intent.ACTION_MAIN).putExtra("launchURL", "game://local"));
        assertTrue(calls.has("PushnoteComponent.nativeLocalnoteReceived(game://local)"));

        c.newIntent(new Intent().putExtra("launchURL", "game://push").putExtra("PushNotification", true));
        assertTrue(calls.has("PushnoteComponent.nativePushnoteReceived(game://push)"));
        // Counting every PushnoteComponent call before and after a pause and resume shows that the
        // URLs are not sent again when the activity returns.
        long before = calls.count("PushnoteComponent.");
        c.pause().resume();
        assertEquals("each URL is delivered once", before, calls.count("PushnoteComponent."));
    }

    @Test
    public void splashSwitchesTheSurfaceBackground()
    {
        TSMActivity activity = launch().get();
        // Enabling the splash must set a background on the surface view, and disabling it must
        // clear that background. The looper is idled before each read.
        SplashScreenComponent.SetSplashEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SplashScreenComponent.GetSplashEnabled());
        assertNotNull(activity.getSurfaceView().getBackground());

        SplashScreenComponent.SetSplashEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SplashScreenComponent.GetSplashEnabled());
        assertNull(activity.getSurfaceView().getBackground());
    }

    @Test
    public void audioFocusIsTakenAndItsChangesReachNative()
    {
        // Launching requests audio focus, and the listener of the last request must be the
        // AudioComponent singleton.
        launch();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertSame(AudioComponent.GetInstance(), listener);
        assertFalse(AudioComponent.isUserMusicPlaying());

        NativeCalls calls = new NativeCalls();
        // Losing focus marks user music as playing and sends 1 to native. After stopUserMusic
        // clears that state, regaining focus sends 0.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(AudioComponent.isUserMusicPlaying());
        assertTrue(calls.has("TSMActivity.NotifyAudioFocusChange(1)"));

        AudioComponent.stopUserMusic();
        assertFalse(AudioComponent.isUserMusicPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(calls.has("TSMActivity.NotifyAudioFocusChange(0)"));

        // The sample rate and frames per buffer must equal the values DeviceAudioShadow supplies.
        assertEquals(DeviceAudioShadow.SAMPLE_RATE, AudioComponent.getAudioSampleRate());
        assertEquals(DeviceAudioShadow.FRAMES_PER_BUFFER, AudioComponent.getAudioFramesPerBuffer());

    }
}
