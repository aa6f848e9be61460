/*
 * Static front to the core's component registry. Every call goes to BaseCore.getInstance(), so
 * components registered here are gone once BaseCore.destroy() drops the core.
 */
package com.ea.nimble;

/**
 * The registry of the framework's components, by id. BaseCore keeps them and drives their
 * setup, restore, resume and suspend.
 */
public class Base {
    public static void registerComponent(Component component, String componentId) {
        BaseCore.getInstance().registerComponent(component, componentId);
    }

    public static Component getComponent(String componentId) {
        return BaseCore.getInstance().getComponent(componentId);
    }
}
