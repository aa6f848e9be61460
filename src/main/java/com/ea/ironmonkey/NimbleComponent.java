/*
 * Connects the game's component lifecycle to the Nimble library's ApplicationLifecycle. Each
 * overridden callback forwards its arguments to the matching static ApplicationLifecycle method,
 * and most also pass the activity captured in onCreate. GetInstance creates a single instance
 * lazily. The static initializer tries to load the native Nimble library when the class is first
 * initialized. onCreate must run before the other activity-passing callbacks, or they hand a null
 * activity to ApplicationLifecycle.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.components.GameComponent;
import com.ea.nimble.ApplicationLifecycle;

public class NimbleComponent extends GameComponent {

	/**
	 * Set by onCreate. Any callback that runs before it passes null onward.
	 */
	private Activity m_activity = null;
	private static final String TAG = "osiris-android-nimble";
	private static NimbleComponent s_instance;
	
	private NimbleComponent () 
	{
		Log.w (TAG, "NimbleComponent: Constructed");
	}
	
	static 
	{
		Log.w (TAG, "NimbleComponent: Static Init");
		// A missing or unloadable libNimble.so is only logged. Class initialization still
		// completes, so the component can be constructed without the native code.
		try {
			System.loadLibrary("Nimble");

		} catch( UnsatisfiedLinkError e) {
			Log.w (TAG, "Unable to load libNimble.so");
			Log.e (TAG, e.getMessage());
		}
		s_instance = null;
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NimbleComponent GetInstance () 
	{
		if (s_instance == null) {
			s_instance = new NimbleComponent();
		}
		return s_instance;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, this.m_activity);
	}

	@Override
	public void onBackPressed() {
		ApplicationLifecycle.onBackPressed();
	}

	@Override
	public void onCreate( Activity activityRef, Bundle savedInstanceState) {
		
		this.m_activity = activityRef;

		ApplicationLifecycle.onActivityCreate(savedInstanceState, activityRef);
		
		Log.i (TAG, "NimbleComponent initialized.");
	}

	@Override
	public void onDestroy() {
		ApplicationLifecycle.onActivityDestroy( this.m_activity );
	}

	@Override
	public void onNewIntent(Intent intent) {
		ApplicationLifecycle.onNewIntent(intent, this.m_activity);
	}

	@Override
	public void onPause() {
		ApplicationLifecycle.onActivityPause( this.m_activity );
	}

	@Override
	public void onRestart() {
		ApplicationLifecycle.onActivityRestart( this.m_activity );
	}

	@Override
	public void onResume() {
		ApplicationLifecycle.onActivityResume( this.m_activity );
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ApplicationLifecycle.onActivitySaveInstanceState( outState, this.m_activity );
	}

	@Override
	public void onStart() {
		ApplicationLifecycle.onActivityStart( this.m_activity );
	}

	@Override
	public void onStop() {
		ApplicationLifecycle.onActivityStop( this.m_activity );
	}

	@Override
	public  void onWindowFocusChanged(boolean hasFocus) {
		ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this.m_activity );
	}
}
