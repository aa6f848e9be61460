/*
 * Concrete game activities extend this class, which does the shared setup in onCreate and
 * otherwise relays each callback to ComponentManager. onCreate records the instance, gets the
 * subclass's layout and surface view, and registers this class as the surface holder's callback.
 * It then installs accessibility and hover handling and gives ComponentManager the surface before
 * calling its onCreate. On the way to the foreground the components run after super; on the way
 * out (pause, stop, destroy, back) they run before it.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ea.ironmonkey.components.ComponentManager;

/**
 * Base of the game's activity: holds the running instance, sets up the game surface and hands every
 * lifecycle, activity-result, intent and surface callback to the ComponentManager.
 * A plain Activity, since the request codes used with it do not fit in 16 bits.
 */
public abstract class GameActivity extends Activity implements SurfaceHolder.Callback
{
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that activity. A
     * newer instance created before the old one is destroyed therefore stays registered.
     */
    private static GameActivity s_instance = null;

    /** Set by SwrveWrapper once Swrve is initialised. */
    public boolean mSwrvActive = false;

    /**
     * Null until onCreate, which dereferences the view found there at once, so findIsisSurfaceView
     * must not return null.
     */
    private SurfaceView m_SurfaceView = null;

    /**
     * Called in onCreate before findIsisSurfaceView, so the layout is in place when the surface is
     * looked up.
     */
    protected abstract void setMainContentView();

    /**
     * The view's parent must be a ViewGroup, because onCreate casts it for
     * ComponentManager.createSurface.
     */
    protected abstract SurfaceView findIsisSurfaceView();

    /**
     * Null before the first onCreate and after the current instance's onDestroy.
     */
    public static GameActivity GetInstance()
    {
        return s_instance;
    }

    public static Activity GetActivity()
    {
        return s_instance;
    }

    public static boolean isAtLeastAPI(int api)
    {
        return Build.VERSION.SDK_INT >= api;
    }

    public SurfaceView getSurfaceView()
    {
        return m_SurfaceView;
    }

    /** Main or patch expansion file name: "main.<versionCode>.<package>.obb". */
    public String getExpansionAPKFileName(Context context, boolean main, int versionCode)
    {
        // For main true, versionCode 42 and package com.example.game this gives
        // main.42.com.example.game.obb; with main false the name starts with patch.
        return (main ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /**
     * Off by default; a subclass returns true to have applyImmersive hide the system bars.
     */
    public boolean enableImmersive()
    {
        return false;
    }

    public void openURL(String url)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, so GetInstance returns this activity inside the subclass hooks and during the
        // component calls below.
        s_instance = this;
        setMainContentView();
        m_SurfaceView = findIsisSurfaceView();
        m_SurfaceView.getHolder().addCallback(this);
        final AccessibilityWrapper accessibility = new AccessibilityWrapper(m_SurfaceView);
        m_SurfaceView.setAccessibilityDelegate(accessibility);
        // Hover events, such as those from accessibility touch exploration, go to the wrapper, and
        // its return value tells the view whether the event was consumed.
        m_SurfaceView.setOnHoverListener((view, event) -> accessibility.dispatchHoverEvent(event));
        // Runs before ComponentManager.onCreate, so components receive the surface and its parent
        // before their own onCreate.
        ComponentManager.getInstance().createSurface(m_SurfaceView, (ViewGroup) m_SurfaceView.getParent());
        ComponentManager.getInstance().onCreate(this, savedInstanceState);
    }

    /** Called by the subclass once it is created: applies the immersive mode it asks for. */
    protected void initalise()
    {
        applyImmersive();
    }

    private void applyImmersive()
    {
        // The LAYOUT flags lay the content out as if the bars were hidden, so the surface does not
        // resize when they appear. IMMERSIVE_STICKY lets a swipe show the bars briefly without
        // clearing the hide flags.
        if (enableImmersive())
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ComponentManager.getInstance().onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        ComponentManager.getInstance().onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reapplied on every resume, since the flags can be lost while the activity is away.
        applyImmersive();
        ComponentManager.getInstance().onResume();
    }

    @Override
    protected void onPause()
    {
        ComponentManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        ComponentManager.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        ComponentManager.getInstance().onDestroy();
        if (s_instance == this)
            s_instance = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent instead of this one.
        setIntent(intent);
        ComponentManager.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ComponentManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Components see the press before the default handling, which finishes the activity.
        ComponentManager.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ComponentManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ComponentManager.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // super is not called: the components' object alone is what
        // getLastNonConfigurationInstance returns in the recreated activity.
        return ComponentManager.getInstance().onRetainNonConfigurationInstance();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus, for example when a dialog or the notification shade closes and
        // the bars may have come back.
        if (hasFocus)
            applyImmersive();
        ComponentManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        ComponentManager.getInstance().surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        ComponentManager.getInstance().surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        ComponentManager.getInstance().surfaceDestroyed(holder);
    }
}
