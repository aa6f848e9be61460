/*
 * Fans out activity lifecycle, surface and input callbacks to a list of registered components, and
 * is itself a GameComponent so the activity can drive all of them through one object. Components
 * receive each callback in the order they were added. The list is plain, so a component added
 * twice gets every callback twice. Adding or removing from inside a callback while a loop runs
 * makes the ArrayList iterator throw ConcurrentModificationException.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ComponentManager extends GameComponent
{
    private static ComponentManager s_Inst;
    private ArrayList <GameComponent> m_Components = new ArrayList<GameComponent>();

    private ComponentManager()
    {
        
    }
    
    /**
     * Built on first call; every caller after that shares the same component list.
     */
    public static ComponentManager getInstance()
    {
        if (s_Inst == null)
            s_Inst = new ComponentManager();
        return s_Inst;
    }
    
    public void add(GameComponent component)
    {
        m_Components.add(component);
    }
    
    @Override
    public void createSurface(SurfaceView surfaceView, ViewGroup mainLayout)
    {
        // Components store the view here, as SplashScreenComponent does, so this should reach them
        // before surfaceCreated uses it.
        for (GameComponent component : m_Components)
        {
            component.createSurface(surfaceView, mainLayout);
        }
    }
    
    /**
     * @param klass the exact component class to look for
     * @return true if a component of exactly that class is registered
     */
    public boolean hasComponent(Class<? extends GameComponent> klass)
    {
        for (GameComponent component : m_Components)
        {
            // Compares the runtime class with ==, so a subclass instance does not match its
            // parent's Class object; SensorsComponent relies on this test to find
            // ScreenOrientationComponent.
            if (component.getClass() == klass)
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (GameComponent component : m_Components)
        {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        for (GameComponent component : m_Components)
        {
            component.onBackPressed();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        for (GameComponent component : m_Components)
        {
            component.onConfigurationChanged(newConfig);
        }
    }
    
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        // Earlier-added components finish onCreate before later ones start, so a component whose
        // onCreate reads another's state needs to be added after it.
        for (GameComponent component : m_Components)
        {
            component.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onDestroy()
    {
        for (GameComponent component : m_Components)
        {
            component.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        for (GameComponent component : m_Components)
        {
            component.onNewIntent(intent);
        }
    }

    @Override
    public void onPause()
    {
        for (GameComponent component : m_Components)
        {
            component.onPause();
        }
    }

    @Override
    public void onRestart()
    {
        for (GameComponent component : m_Components)
        {
            component.onRestart();
        }
    }

    @Override
    public void onResume()
    {
        for (GameComponent component : m_Components)
        {
            component.onResume();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Each component's return value is dropped and null is returned, so no retained object
        // from a component reaches the activity.
        for (GameComponent component : m_Components)
        {
            component.onRetainNonConfigurationInstance();
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        for (GameComponent component : m_Components)
        {
            component.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart()
    {
        for (GameComponent component : m_Components)
        {
            component.onStart();
        }
    }

    @Override
    public void onStop()
    {
        for (GameComponent component : m_Components)
        {
            component.onStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        for (GameComponent component : m_Components)
        {
            component.onWindowFocusChanged(hasFocus);
        }
    }
    
    public void remove(GameComponent component)
    {
        // ArrayList.remove drops only the first equal entry and does nothing when the component is
        // absent.
        m_Components.remove(component);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {
        for (GameComponent component : m_Components)
        {
            component.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Relies on createSurface having reached the components first; for example, the splash
        // component applies its background to the view stored there.
        for (GameComponent component : m_Components)
        {
            component.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        for (GameComponent component : m_Components)
        {
            component.surfaceDestroyed(holder);
        }
    }

}
