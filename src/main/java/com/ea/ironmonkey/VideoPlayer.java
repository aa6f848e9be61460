/*
 * Plays a video file over the game's surface and reports load, finish and error events to native
 * code. The client thread calls beginLoad and then beginPlay. Each posts its work to the UI
 * thread, so they run in call order, and play relies on the VideoView that load created. While
 * loaded, the player receives activity lifecycle callbacks so it can pause, remember the position
 * and resume. stopUiThread removes both views and unregisters, and is reached on completion, or on
 * the back key or a touch when skippable.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoPlayer implements Application.ActivityLifecycleCallbacks {

	/* private data */

	private long m_DataPtr;
	/**
	 * False until the first onPrepared. Later prepares come from resume after a pause.
	 */
	private boolean m_Loaded;

	/**
	 * Playback position in milliseconds, saved on pause and sought to on the next prepare.
	 */
	private int m_CurrentPosition;

	private boolean m_Skippable;
	/**
	 * Once true, stopUiThread does nothing and completion no longer reports onFinished. A skip
	 * followed by completion therefore does not report twice.
	 */
	private boolean m_Stopped;

	private ImageView m_BackgroundView;
	private VideoView m_VideoView;

	/**
	 * Evaluated at construction, so GameActivity and its surface view must already exist with a
	 * ViewGroup parent. Both the video view and the background view are added to this parent.
	 */
	private ViewGroup m_ParentView = (ViewGroup) GameActivity.GetInstance().getSurfaceView().getParent();

	/* private methods */

	private void beginLoadUiThread( String path ) {

		// Setup UI thread data

		GameActivity.GetInstance().getApplication().registerActivityLifecycleCallbacks(this);

		// Setup video view

		m_VideoView = new VideoView( m_ParentView.getContext() ) {
			@Override
			public boolean dispatchKeyEvent( KeyEvent event ) {
				// The back key ends playback only when skippable. The event is passed to the base
				// class either way.
				if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_Skippable ) {
					Logging.IM_TRACE( this, "Back key pressed and video is skippable; finishing..." );
					onFinished();
					stopUiThread();
				}
				return super.dispatchKeyEvent( event );
			}
		};

		m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared( MediaPlayer mediaPlayer ) {
				Logging.IM_TRACE( this, "onPrepared" );
				// The first prepare reports the load to native code and waits for beginPlay. A
				// later prepare, triggered by resume after a pause, seeks to the saved position
				// and restarts playback by itself.
				if ( !m_Loaded )
				{
					onLoaded();
				}
				else
				{
					m_VideoView.seekTo( m_CurrentPosition );
					m_VideoView.start();
				}
				m_Loaded = true;
			}
		});

		m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion( MediaPlayer mediaPlayer ) {
				Logging.IM_TRACE( this, "onCompletion" );
				// Reports onFinished only if nothing has stopped playback yet. The cleanup is
				// guarded separately inside stopUiThread.
				if ( !m_Stopped ) {
					onFinished();
				}
				stopUiThread();
			}
		});

		m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError( MediaPlayer mediaPlayer, int what, int extra ) {
				Logging.IM_ERROR( this, "onError: what=" + what + ", extra=" + extra );
				// Only notifies native code. The views stay in place and the player is not stopped
				// here.
				VideoPlayer.this.onError();
				return false;
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		);
		params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );

		m_ParentView.addView( m_VideoView, params );

		m_VideoView.setVideoPath( path );
		// Puts the video surface above the window, so the black background view added later by
		// beginPlayUiThread does not cover it.
		m_VideoView.setZOrderOnTop( true );
		m_VideoView.requestFocus();

	}

	private native void onError();
	private native void onFinished();
	private native void onLoaded();

	private final void runOnUiThread( Runnable r ) {
		// Views may only be touched on the UI thread, so the client-thread methods post their work
		// through this.
		GameActivity.GetInstance().runOnUiThread(r);
	}

	private void stopUiThread() {
		// Makes repeated calls a no-op, for example when a skip and completion both reach here.
		if ( !m_Stopped ) {
			Logging.IM_TRACE( this, "stopUiThread" );
			m_Stopped = true;
			if ( m_BackgroundView != null ) {
				Logging.IM_TRACE( this, "Removing background view" );
				m_ParentView.removeView( m_BackgroundView );
				m_BackgroundView = null;
			}
			if ( m_VideoView != null ) {
				Logging.IM_TRACE( this, "Stopping playback" );
				m_VideoView.stopPlayback();
				Logging.IM_TRACE( this, "Removing video view" );
				m_ParentView.removeView( m_VideoView );
				m_VideoView = null;
			}
			// Ends pause and resume handling, which would otherwise use the now null m_VideoView.
			GameActivity.GetInstance().getApplication().unregisterActivityLifecycleCallbacks( this );
		}
	}

	/* public methods : client thread */

	public void beginLoad( final String path ) {
		Logging.IM_TRACE( this, "beginLoad" );
		runOnUiThread(new Runnable() {
		    public void run() {
				beginLoadUiThread( path );
		    }
		});
	}

	public void beginPlay() {
		Logging.IM_TRACE( this, "beginPlay" );
		runOnUiThread(new Runnable() {
		    public void run() {
				beginPlayUiThread();
		    }
		});
	}

	/**
	 * Must run on the UI thread after beginLoadUiThread, because it starts the m_VideoView created
	 * there.
	 */
	public void beginPlayUiThread() {
		Logging.IM_TRACE( this, "beginPlayUiThread" );
		// A full-screen black view that consumes every touch. A touch ends playback only when
		// skippable.
		m_BackgroundView = new ImageView( m_ParentView.getContext() ) {
		    @Override
		    public boolean onTouchEvent( MotionEvent event ) {
		        if ( m_Skippable ) {
		            onFinished();
		            stopUiThread();
		        }
		        return true;
		    }
		};
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
		);
		params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );

		m_BackgroundView.setBackgroundColor( Color.BLACK );

		m_ParentView.addView( m_BackgroundView, params );

		m_VideoView.start();
	}

	/**
	 * m_DataPtr is only stored and returned. This class never interprets it.
	 */
	public long getDataPtr() { return m_DataPtr; }

	/* public methods : UI thread */

	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
	}

	@Override
	public void onActivityDestroyed( Activity activity ) {
	}

	@Override
	public void onActivityPaused( Activity activity ) {
		// The callbacks are registered application-wide, so only the game activity's pause and
		// resume are acted on.
		if ( activity == GameActivity.GetInstance() ) {
			Logging.IM_TRACE( this, "onActivityPaused" );
			m_VideoView.pause();
			// Saved so that the next onPrepared after resume can seek back to it.
			m_CurrentPosition = m_VideoView.getCurrentPosition();
			Logging.IM_TRACE( this, "current position = " + m_CurrentPosition );
		}
	}

	@Override
	public void onActivityResumed( Activity activity ) {
		if ( activity == GameActivity.GetInstance() ) {
			Logging.IM_TRACE( this, "onActivityResumed" );
			// VideoView.resume reopens the video, which leads to onPrepared with m_Loaded already
			// true.
			m_VideoView.resume();
		}
	}

	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {
	}

	@Override
	public void onActivityStarted( Activity activity ) {
	}

	@Override
	public void onActivityStopped( Activity activity ) {
	}

	public void setDataPtr( long ptr ) { m_DataPtr = ptr; }

	/**
	 * Read by the back-key and touch handlers each time they fire, so a change applies
	 * immediately.
	 */
	public void setSkippable( boolean value ) { m_Skippable = value; }

}
