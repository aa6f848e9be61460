/*
 * Base class with an empty hook for every callback that GameActivity relays through
 * ComponentManager, so a component overrides only what it needs. createSurface arrives before
 * onCreate for each activity, and the remaining hooks arrive as the activity receives them.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A part of the game activity. ComponentManager hands it every lifecycle and surface callback; each
 * one does nothing unless the component overrides it.
 */
public class GameComponent
{
    /**
     * Receives the game surface and the ViewGroup it sits in, before onCreate of the same
     * activity.
     */
    public void createSurface(SurfaceView surfaceView, ViewGroup mainLayout) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onBackPressed() {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onCreate(Activity activity, Bundle savedInstanceState) {}
    public void onDestroy() {}
    public void onNewIntent(Intent intent) {}
    public void onPause() {}
    public void onRestart() {}
    public void onResume() {}
    /**
     * Null adds nothing to be kept across a configuration change.
     */
    public Object onRetainNonConfigurationInstance() { return null; }
    public void onSaveInstanceState(Bundle outState) {}
    public void onStart() {}
    public void onStop() {}
    public void onWindowFocusChanged(boolean hasFocus) {}
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    public void surfaceCreated(SurfaceHolder holder) {}
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
