/*
 * Dispatches Android activity lifecycle, result, intent and surface callbacks to a shared list of
 * game components through one lazily created instance. Components join with add and leave with
 * remove, and each callback override then loops over that list in registration order, passing its
 * arguments through unchanged. Because the manager is itself a GameComponent, it can be handed to
 * whatever calls those methods in place of a single component.
 */
package com.meltario.androidcomponents;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

/*
 * Keeps track of the registered game components and forwards each callback to all of them.
 */
public class ComponentManager extends GameComponent {
    /**
     * Registration order is call order. Duplicates are kept, so a component added twice gets every
     * callback twice.
     */
    private ArrayList<GameComponent> m_Components;
	
    /**
     * Set on the first getInstance call and then returned by every later call.
     */
    private static ComponentManager s_Inst;

    /**
     * Private, so getInstance is the only way to create a manager, which makes this object the
     * same one as s_Inst.
     */
    private ComponentManager() {

	m_Components = new ArrayList<GameComponent>();
    }

    public static ComponentManager getInstance() {

	if(s_Inst == null) {
	    s_Inst = new ComponentManager();
	}
	return s_Inst;
    }
	
    /**
     * Adding while one of the dispatch loops below is running, for example from inside a callback,
     * makes the ArrayList iterator throw ConcurrentModificationException, so register before
     * dispatch begins.
     */
    public void add(GameComponent component) {

	ComponentManager.getInstance().m_Components.add(component);
    }

    /**
     * Drops only the first entry equal to the argument and does nothing if there is none. The same
     * iteration rule as for add applies.
     */
    public void remove(GameComponent component) {

	ComponentManager.getInstance().m_Components.remove(component);
    }

    @Override
    public void createSurface(SurfaceView view, ViewGroup parent) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.createSurface(view, parent);
	}
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request codes are not filtered, so every component sees every result and must ignore codes
	// it did not ask for.
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onActivityResult(requestCode, resultCode, data);
	}
    }
	
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onCreate(activity, savedInstanceState);
	}
    }
	
    @Override
    public void onRestart() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onRestart();
	}
    }
	
    @Override
    public void onStart() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onStart();
	}
    }
	
    @Override
    public void onStop() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onStop();
	}
    }
	
    @Override
    public void onPause() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onPause();
	}
    }
	
    @Override
    public void onResume() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onResume();
	}
    }
	
    @Override
    public void onDestroy() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onDestroy();
	}
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onWindowFocusChanged(hasFocus);
	}
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onConfigurationChanged(newConfig);
	}
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onSaveInstanceState(outState);
	}
    }
	
    @Override
    public Object onRetainNonConfigurationInstance() {
	// Each component's returned object is discarded and the manager returns null, so nothing is
	// retained through it across a configuration change.
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onRetainNonConfigurationInstance();
	}
	return null;
    }
	
    @Override
    public void onBackPressed() {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onBackPressed();
	}
    }
	
    @Override
    public void onNewIntent(Intent intent) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.onNewIntent(intent);
	}
    }
	
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.surfaceCreated(holder);
	}
    }
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.surfaceChanged(holder, format, w, h);
	}
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
	// Components are told in registration order, the same order used when the surface was created.
	for(GameComponent component: ComponentManager.getInstance().m_Components) {
	    component.surfaceDestroyed(holder);
	}
    }
	
}
