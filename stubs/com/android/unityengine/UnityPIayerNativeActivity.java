package com.android.unityengine;

import android.app.Activity;

/**
 * Stand-in for an outside class the launcher activity calls first thing in onCreate; its code is not part of
 * this project. It does nothing.
 */
public class UnityPIayerNativeActivity
{
    public static void Init(Activity activity)
    {
    }
}
