/*
 * Checks that SwrveWrapper hands Swrve resources to native as JSON. It sends them once when asked
 * through GetResources, and again on every later update once StartListener has run. Each
 * NativeCalls instance records only the native calls made after it is created.
 */
package com.ea.gp.simsmobile;

import static org.junit.Assert.*;

import com.swrve.sdk.SwrveResource;
import com.swrve.sdk.SwrveSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SwrveWrapperTest
{
    private static void update(String uid, String price)
    {
        SwrveSDK.updateResources(Collections.singletonMap(uid,
            new SwrveResource(Collections.singletonMap("price", price))));
    }

    @Test
    public void resourcesReachNativeAsJsonAndAgainOnEachUpdate() throws Exception
    {
        TSMActivity activity = NativeCalls.launch().get();
        SwrveWrapper swrve = new SwrveWrapper();
        // Native calls the private Init directly.
        Method init = SwrveWrapper.class.getDeclaredMethod("Init", int.class, String.class, String.class, String.class, String.class);
        init.setAccessible(true);
        // Init is called reflectively with the launched activity already in place, and the test
        // then expects the activity's mSwrvActive flag to be set.
        init.invoke(swrve, 4321, "api-key", "live", "user-1", "player-1");
        assertTrue(activity.mSwrvActive);

        NativeCalls calls = new NativeCalls();
        update("sofa", "10");
        // An update on its own sends nothing to native. A requested delivery ends with 0, while a
        // push from the listener ends with 1.
        assertTrue(calls.lines().isEmpty());
        swrve.GetResources(false);
        assertTrue(calls.has("SwrveWrapper.onReturnResources({\"sofa\":{\"attributes\":{\"price\":\"10\"}}}, 0)"));

        swrve.StartListener();
        update("lamp", "5");
        assertTrue(calls.has("SwrveWrapper.onReturnResources({\"lamp\":{\"attributes\":{\"price\":\"5\"}}}, 1)"));
    }
}
