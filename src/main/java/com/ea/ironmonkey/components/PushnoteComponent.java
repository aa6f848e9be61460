/*
 * Picks a launch URL out of intent extras and hands it to native code. It goes as a push-note URL
 * when the extras also hold the push marker key, and otherwise as a local-note URL. onCreate only
 * stores the URL from the launching intent and onResume delivers it, while onNewIntent stores and
 * delivers at once. Delivery clears the field, so each URL is passed once.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushnoteComponent extends GameComponent
{
    private static final String TAG = "osiris-android-pn";
    private static  Activity        s_activity;
    private static  PushnoteComponent s_instance;
    private         String pushNoteLaunchURL = null;
    private         String localNoteLaunchURL = null;

    public static final String LAUNCH_URL             = "launchURL";
    public static final String PUSH_NOTIFICATION      = "PushNotification";

    private PushnoteComponent()
    {
        // private ctor.
    }
    
    public static Activity GetActivity()
    {
        return s_activity;
    }
    
    public static PushnoteComponent GetInstance()
    {
        if (s_instance == null)
            s_instance = new PushnoteComponent();

        return s_instance;
    }
    
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        s_activity = activity;
        SetLaunchURLStrings(s_activity.getIntent());
    }

    private void SetLaunchURLStrings(Intent intent)
    {
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if ((bundle != null) && (!bundle.isEmpty()))
            {
                String launchURL = null;
                if (bundle.get(LAUNCH_URL) != null)
                {
                    launchURL = intent.getStringExtra(LAUNCH_URL);
                }
                else
                {
                    // Returning here keeps any URL stored by an earlier intent rather than
                    // clearing it.
                    return; // no launch URL in the extras
                }

                // Only the presence of the marker key matters; its value is never read.
                if (bundle.get(PUSH_NOTIFICATION) != null)
                {
                    pushNoteLaunchURL = launchURL;
                }
                else
                {
                    localNoteLaunchURL = launchURL;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        SetLaunchURLStrings(intent);
        HandleLaunchURLStrings();
    }

    private void HandleLaunchURLStrings()
    {
        // The push URL wins when both are set; the local one stays stored and goes out on the next
        // call, for example the following onResume.
        if (pushNoteLaunchURL != null)
        {
            nativePushnoteReceived(pushNoteLaunchURL);
            pushNoteLaunchURL = null;
        }
        else if (localNoteLaunchURL != null)
        {
            nativeLocalnoteReceived(localNoteLaunchURL);
            localNoteLaunchURL = null;
        }
    }

    @Override
    public void onResume()
    {
        HandleLaunchURLStrings();
    }

    private native void nativePushnoteReceived(String url);
    private native void nativeLocalnoteReceived(String url);
}
