/*
 * Plugs a lifecycle singleton into the game's component system: onCreate stores the activity and
 * initialises ApplicationLifecycle with it, and later activity results and new intents are
 * forwarded to ApplicationLifecycle together with that stored activity. onCreate must therefore
 * run first, or the forwarded calls carry a null activity.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.ironmonkey.components.GameComponent;

public class EadpComponent extends GameComponent
{
	private static final String TAG = "osiris-android-eadp";

	private static EadpComponent        s_instance = null;

	private Activity m_activity = null;
	
	static
	{
		Log.w(TAG, "EadpComponent: Static Init");
	}

    private EadpComponent()
    {
		Log.w(TAG, "EadpComponent: Constructed");
	}
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static EadpComponent GetInstance()
    {
        if (s_instance == null)
        {
            s_instance = new EadpComponent();
        }
        
        return s_instance;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ApplicationLifecycle.getInstance().notifyActivityResult(m_activity, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		m_activity = activity;
		ApplicationLifecycle.getInstance().initialize(m_activity, savedInstanceState);
		Log.i(TAG, "EadpComponent initialized.");
	}

	@Override
	public void onNewIntent(Intent data) {
		ApplicationLifecycle.getInstance().notifyActivityOnNewIntent(m_activity, data);
	}
}
