/*
 * Holds one process-wide core, made lazily by getInstance(). Its start() stores the application
 * context, registers every component and then walks the registry twice: setup first, restore
 * second. The registry is an insertion-ordered map guarded by the core's lock. resume() and
 * suspend() walk a copy of it in the same order, so components always run in the order they were
 * registered.
 */
package com.ea.nimble;

import android.content.Context;

import com.ea.nimble.bridge.NimbleCppApplicationLifeCycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The framework's core: its application environment, its lifecycle dispatcher and its
 * components. The first activity starts it; the application's quit ends it.
 */
public class BaseCore {
    /**
     * The framework's components. Each class registers its own instance with Base from its
     * private static initialize(), which start calls.
     */
    private static final Class<?>[] COMPONENT_CLASSES = {
            NimbleCppApplicationLifeCycle.class,
            NimbleAndroidGoogleServiceImpl.class,
    };

    private static BaseCore s_core;

    private final ApplicationEnvironmentImpl m_environment = new ApplicationEnvironmentImpl();
    private final ApplicationLifecycle m_lifecycle = new ApplicationLifecycle();
    private final Map<String, Component> m_components = new LinkedHashMap<String, Component>();
    private boolean m_started = false;

    /**
     * Synchronized on the class, so two threads asking at once share one core.
     */
    public static synchronized BaseCore getInstance() {
        if (s_core == null) {
            s_core = new BaseCore();
        }
        return s_core;
    }

    /** Ends the core; the next call to getInstance makes a new one, to be started anew. */
    static synchronized void destroy() {
        s_core = null;
    }

    public IApplicationEnvironment getApplicationEnvironment() {
        return m_environment;
    }

    ApplicationLifecycle getApplicationLifecycle() {
        return m_lifecycle;
    }

    /**
     * A second component under an id already present replaces the first but keeps the first's
     * place in the order, as LinkedHashMap does.
     */
    synchronized void registerComponent(Component component, String componentId) {
        m_components.put(componentId, component);
    }

    synchronized Component getComponent(String componentId) {
        return m_components.get(componentId);
    }

    boolean isStarted() {
        return m_started;
    }

    /** Creates the components, then sets each up and restores it. */
    void start(Context applicationContext) {
        // Set before anything else, so isStarted() is already true while the components
        // initialize. It stays true even if a later step throws.
        m_started = true;
        // Stored before any component is made, so the environment already answers with the context
        // while components initialize and set up.
        m_environment.setApplicationContext(applicationContext);
        // The base components have no initialize(): the core creates them itself.
        Component localNotifications = new NimbleLocalNotificationsImpl();
        // Registered before the reflected classes, so this component comes first in setup,
        // restore, resume and suspend.
        registerComponent(localNotifications, localNotifications.getComponentId());
        for (Class<?> componentClass : COMPONENT_CLASSES) {
            try {
                // initialize must be a static, no-argument method declared by the class itself;
                // getDeclaredMethod does not find an inherited one.
                Method initialize = componentClass.getDeclaredMethod("initialize");
                initialize.setAccessible(true);
                initialize.invoke(null);
            } catch (ReflectiveOperationException e) {
                // Also reached when initialize itself throws, because invoke wraps that in
                // InvocationTargetException. The loop then goes on with the next class. The
                // message is concatenated and passed with no format arguments, so it is printed as
                // is.
                Log.Helper.LOGE(this, "Unable to initialize " + componentClass.getName() + ": " + e);
            }
        }
        // Every component is set up before any is restored, so restore runs only after all setups
        // have run.
        for (Component component : components()) {
            component.setup();
        }
        for (Component component : components()) {
            component.restore();
        }
    }

    void resume() {
        for (Component component : components()) {
            component.resume();
        }
    }

    void suspend() {
        for (Component component : components()) {
            component.suspend();
        }
    }

    /**
     * A copy taken under the lock. Callers iterate it without holding the lock, and a component
     * registered meanwhile neither breaks the loop nor joins it.
     */
    private synchronized List<Component> components() {
        return new ArrayList<Component>(m_components.values());
    }
}
