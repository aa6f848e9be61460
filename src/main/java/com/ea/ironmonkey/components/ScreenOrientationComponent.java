/*
 * Lazily created component whose only hook is onCreate: when the static lock flag is set at that
 * moment, it fixes the activity's requested orientation to the current one.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Pins the game activity to the orientation it starts in while the rotation lock is on.
 */
public class ScreenOrientationComponent extends GameComponent
{
    private static ScreenOrientationComponent s_instance = null;
    /**
     * Read only in onCreate, so a change reaches the next created activity, not the one already
     * showing, and turning it off does not unlock an activity already locked.
     */
    private static boolean s_rotationLocked = false;

    private ScreenOrientationComponent()
    {
    }

    public static ScreenOrientationComponent GetInstance()
    {
        if (s_instance == null)
            s_instance = new ScreenOrientationComponent();
        return s_instance;
    }

    public static void setEnableRotationLock(boolean enabled)
    {
        s_rotationLocked = enabled;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        if (s_rotationLocked)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
