/*
 * The surface view and activity arrive through createSurface and onCreate. surfaceCreated
 * re-applies the stored enabled flag, so a choice made before the surface exists takes effect once
 * it does. Each change builds a SplashScreenTask carrying either the stored splash id or 0 and
 * posts it to the main looper. When enabling from a thread with a looper, the task then sends a
 * completion message back to a LocalHandler on that thread.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/*
* Shows the splash image as the background of the game surface view.
* Enabling or disabling the splash swaps that background on the UI thread.
*/
public class SplashScreenComponent extends GameComponent
{
    private static SplashScreenComponent s_instance = null;
    /**
     * Static and set only by SetSplashID, so it is 0 until then, and enabling before that call
     * clears the background instead.
     */
    private static int m_splashID;
    /**
     * Starts true, so the first surfaceCreated shows the splash unless it was disabled earlier.
     */
    private boolean splashScreenEnabled = true;
    private SurfaceView m_SurfaceView = null;
    private Activity m_Activity = null;
    private final static String TAG = "osiris-android";
    /**
     * Used as msg.what so LocalHandler acts only on the completion message.
     */
    private static int SPLASH_TASK_COMPLETE_MSG = 45636;
	
	class LocalHandler extends Handler 
	{
		private SplashScreenComponent m_Component;
		
		LocalHandler(SplashScreenComponent component) 
		{
			super(Looper.myLooper());
			m_Component = component;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{		
			if (msg.what == SPLASH_TASK_COMPLETE_MSG)
			{
				m_Component.postSplashEnabledSurfaceCreatedCallback();
			}
		}
	};
	
    class SplashScreenTask implements Runnable 
	{
		private SurfaceView	m_View;
		private int			m_SplashResourceId;
		private Activity	m_Activity;		
		private Handler 	m_Handler;
		
		SplashScreenTask(Handler handler, SurfaceView surfaceView, int splashResourceId, Activity activity)
		{
			m_Handler 			= handler;
			m_View 				= surfaceView;
			m_SplashResourceId 	= splashResourceId;
			m_Activity 			= activity;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() 
		{
		    // With an activity and a nonzero id, the drawable is picked for the screen density.
		    // The else branch with id 0 removes the background, which is how disabling works.
		    if (m_Activity != null && m_SplashResourceId != 0)
		    {
		    	DisplayMetrics metrics = new DisplayMetrics();
		    	m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	            Drawable drawable = m_Activity.getResources().getDrawableForDensity(
		    		m_SplashResourceId,
		    		metrics.densityDpi);
		        m_View.setBackgroundDrawable(drawable);
		    }
		    else
		    {
		    	m_View.setBackgroundResource(m_SplashResourceId);
		    }

		    Log.w(TAG, "SplashScreenComponent::SplashScreenTask::run   Splash screen " +
		    			"is now " +
		    			(m_SplashResourceId != 0 ? "Enabled" : "Disabled"));

			// Completion is signalled only for enabling, and only when the caller's thread had a
			// looper to build a handler.
			if (m_Handler != null && m_SplashResourceId != 0)
				m_Handler.sendEmptyMessage( SPLASH_TASK_COMPLETE_MSG);
		}
	}

	private SplashScreenComponent()
	{

    }
    
    public static SplashScreenComponent GetInstance()
    {
        if (s_instance == null)
            s_instance = new SplashScreenComponent();

        return s_instance;
    }

    private void postSplashEnabledSurfaceCreatedCallback()
    {
    }
    
	
	@Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
		this.m_Activity = activity;
    }
	
	@Override
    public void surfaceCreated(SurfaceHolder holder)
    {
		setSplashEnabled(splashScreenEnabled);
    }
	
	public static void SetSplashEnabled(boolean bEnabled)
	{
		GetInstance().setSplashEnabled(bEnabled);
	}
	
	public static boolean GetSplashEnabled()
	{
		return GetInstance().splashScreenEnabled;
	}
	
	public static void SetSplashID(int splashID)
	{
		m_splashID = splashID;
	}
	
	private void setSplashEnabled(boolean bEnabled)
	{
		Log.w(TAG, "SplashScreenComponent::SetSplashEnabled called with status " + bEnabled);
		
		splashScreenEnabled = bEnabled;
	
		// Modifying the running view needs to happen on the UI thread.
		try {
			Handler handler = null;
			
			// Handlers on Android must be created on threads that run Loopers.
			if (Looper.myLooper() != null) {
				handler = new LocalHandler(this);
			}
			
			int splashResourceID = bEnabled ? m_splashID : 0;
					
			// The view is read now, not when the task runs, so createSurface must already have
			// been called; the post returns before the background changes.
			new Handler(Looper.getMainLooper()).post(new SplashScreenTask(
																		handler,
																		m_SurfaceView,
																		splashResourceID,
																		m_Activity));
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "SplashScreenComponent::SetSplashEnabled> " + e.getMessage());
		}
	}

    @Override
    public void createSurface(SurfaceView surfaceView, ViewGroup mainLayout)
    {
		m_SurfaceView = surfaceView;
    }
    
}
