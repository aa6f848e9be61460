/*
 * Checks the two lifecycle bridges that tell native how the app was opened and when it is
 * suspended, resumed and quit. It also checks the Nimble configuration and environment helpers.
 * Tests launch TSMActivity with a push-style intent, move it through stop, a new intent and
 * restart, then finish it. They then compare the native calls recorded for each bridge class.
 * Static lifecycle singletons are cleared before each test so every launch is reported as a first
 * launch.
 */
package com.ea.nimble;

import static org.junit.Assert.*;
import static com.ea.gp.simsmobile.NativeCalls.launch;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ea.gp.simsmobile.NativeCalls;
import com.ea.gp.simsmobile.TSMActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleBridgesTest
{
    /** Each test is a fresh start of the app: the lifecycle singletons left by earlier tests go. */
    @Before
    public void freshProcess() throws Exception
    {
        BaseCore.destroy();
        // The EADP singleton is cleared by setting its static s_instance field to null through
        // reflection, hence the null target in set.
        Field eadp = com.ea.eadp.foundation.ApplicationLifecycle.class.getDeclaredField("s_instance");
        eadp.setAccessible(true);
        eadp.set(null, null);
    }

    private static Intent launchedFromPush(String pushId)
    {
        // The extras are strings, so true is passed as text. pushId and pnType are what the
        // bridges must report for a push launch.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("PushNotification", "true").putExtra("pushId", pushId).putExtra("pnType", "local");
    }

    /** The calls that reached one native class, as "method(args)". */
    private static List<String> callsOf(NativeCalls calls, String nativeClass)
    {
        // Keeps one class's lines and drops the prefix, so
        // NimbleCppApplicationLifeCycle.onApplicationQuit() becomes onApplicationQuit().
        List<String> out = new ArrayList<String>();
        for (String line : calls.lines())
            if (line.startsWith(nativeClass + "."))
                out.add(line.substring(nativeClass.length() + 1));
        return out;
    }

    private static void finish(ActivityController<TSMActivity> c)
    {
        // finish() runs before destroy so the activity is already finishing when torn down, which
        // is the sequence after which the tests expect the quit call.
        c.get().finish();
        c.pause().stop().destroy();
    }

    @Test
    public void eadpBridgeTellsNativeLaunchSuspendResumeQuitWithTheIntentsAttributes() throws Exception
    {
        NativeCalls calls = new NativeCalls();
        ActivityController<TSMActivity> c = launch(launchedFromPush("p1"));
        // After launch the bridge must have removed the push marker from the activity's intent.
        assertFalse("the push marker is taken off", c.get().getIntent().hasExtra("PushNotification"));
        c.pause().stop();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ea://socialsharing/post")).putExtra("key", "k1"));
        c.restart().start().resume();
        finish(c);

        List<String> methods = new ArrayList<String>();
        // Only method names up to the first parenthesis are compared here, since the arguments
        // carry the attributes checked below.
        for (String call : callsOf(calls, "ApplicationLifecycleImpl"))
            methods.add(call.substring(0, call.indexOf('(')));
        assertEquals(Arrays.asList("onApplicationLaunch", "onApplicationSuspend", "onApplicationResume", "onApplicationQuit"), methods);

        // The attributes are read from the private m_impl object through getEventAttribute. The
        // push launch gives mode pn with its pushId and pnType, and the VIEW intent's data becomes
        // AppResume.url.
        Field implField = com.ea.eadp.foundation.ApplicationLifecycle.class.getDeclaredField("m_impl");
        implField.setAccessible(true);
        Object impl = implField.get(com.ea.eadp.foundation.ApplicationLifecycle.getInstance());
        Method attribute = impl.getClass().getMethod("getEventAttribute", String.class);
        attribute.setAccessible(true);
        assertEquals("pn", attribute.invoke(impl, "AppLaunch.mode"));
        assertEquals("p1", attribute.invoke(impl, "AppLaunch.pushId"));
        assertEquals("local", attribute.invoke(impl, "AppLaunch.pnType"));
        assertEquals("ea://socialsharing/post", attribute.invoke(impl, "AppResume.url"));
    }

    @Test
    public void nimbleBridgeTellsNativeTheLifecycleAndHowTheAppWasOpened()
    {
        NativeCalls calls = new NativeCalls();
        ActivityController<TSMActivity> c = launch(launchedFromPush("p1"));
        // The device id is read right after launch. It must appear in the launch and launch-method
        // calls and survive a relaunch.
        String deviceId = SynergyEnvironment.getComponent().getEADeviceId();
        c.pause().stop();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/7")).putExtra("key", "k1"));
        c.restart().start().resume();
        // A pause and resume without stop, carrying a new push intent, must yield only
        // onUpdateLaunchMethod, not another suspend and resume.
        c.pause().newIntent(new Intent().putExtra("PushNotification", "true").putExtra("pushId", "p2")).resume();
        finish(c);

        List<String> nimble = callsOf(calls, "NimbleCppApplicationLifeCycle");
        // Exactly five calls are expected: launch, suspend, resume with the URL, the launch-method
        // update, and quit. The final pause and stop of finishing add no suspend.
        assertEquals(nimble.toString(), 5, nimble.size());
        assertTrue(nimble.get(0), nimble.get(0).startsWith("onApplicationLaunch({"));
        for (String part : new String[] { "mode=pn", "pushId=p1", "pnType=local", "deviceId=" + deviceId })
            assertTrue(nimble.get(0), nimble.get(0).contains(part));
        assertEquals("onApplicationSuspend()", nimble.get(1));
        assertTrue(nimble.get(2), nimble.get(2).startsWith("onApplicationResume({"));
        // A VIEW intent is reported with mode url, its data as url, and its extras, such as
        // key=k1.
        for (String part : new String[] { "mode=url", "url=game://open/7", "key=k1" })
            assertTrue(nimble.get(2), nimble.get(2).contains(part));
        assertTrue(nimble.get(3), nimble.get(3).startsWith("onUpdateLaunchMethod({"));
        for (String part : new String[] { "mode=pn", "pushId=p2", "deviceId=" + deviceId })
            assertTrue(nimble.get(3), nimble.get(3).contains(part));
        assertEquals("onApplicationQuit()", nimble.get(4));

        calls = new NativeCalls();
        // No reset runs before this relaunch, so it sees whatever state the quit left behind.
        launch(launchedFromPush("p3"));
        String relaunch = callsOf(calls, "NimbleCppApplicationLifeCycle").get(0);
        assertTrue("the device id outlives the quit: " + relaunch, relaunch.contains("deviceId=" + deviceId));
    }

    @Test
    public void configurationAndEnvironmentAnswerFromTheManifestAndTheActivity()
    {
        ActivityController<TSMActivity> c = launch();
        assertSame(c.get(), ApplicationEnvironment.getCurrentActivity());
        assertTrue(ApplicationEnvironment.isMainApplicationRunning());
        assertTrue(ApplicationEnvironment.isMainApplicationActive());

        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("flag", true);
        meta.putDouble("ratio", 0.5);
        meta.putInt("title", 42);
        meta.putString("channel", "nimble_default");
        // Metadata is written into the shadow package info so the configuration reads it as the
        // application's manifest data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertTrue(NimbleApplicationConfiguration.getConfigValueAsBoolean("flag"));
        assertEquals(0.5, NimbleApplicationConfiguration.getConfigValueAsDouble("ratio"), 0);
        assertEquals(42, NimbleApplicationConfiguration.getConfigValueAsInt("title"));
        assertEquals("nimble_default", NimbleApplicationConfiguration.getConfigValueAsString("channel"));
        // A missing key reads as an empty string, not null.
        assertEquals("", NimbleApplicationConfiguration.getConfigValueAsString("missing"));
        // channel holds a string, so the int lookup falls back to the given default 7.
        assertEquals(7, NimbleApplicationConfiguration.getConfigValueAsInt("channel", 7));
        assertTrue(NimbleApplicationConfiguration.configValueExists("title"));
        assertFalse(NimbleApplicationConfiguration.configValueExists("missing"));

        c.pause().stop();
        // After stop the app still counts as running but not active. After finishing, it neither
        // runs nor has a current activity.
        assertTrue(ApplicationEnvironment.isMainApplicationRunning());
        assertFalse(ApplicationEnvironment.isMainApplicationActive());
        c.restart().start().resume();
        finish(c);
        assertFalse(ApplicationEnvironment.isMainApplicationRunning());
        assertNull(ApplicationEnvironment.getCurrentActivity());
    }
}
