/*
 * Base class whose lifecycle hooks are empty, so only getComponentId() must be written. BaseCore
 * uses that id as the registry key for the local notifications component.
 */
package com.ea.nimble;

/**
 * A part of the framework, registered with Base under its id. Base calls setup, then restore
 * once the application starts; resume and suspend follow the application to the foreground and
 * background. Each does nothing unless the component overrides it.
 */
public abstract class Component {
    public abstract String getComponentId();

    public void setup() {
    }

    public void restore() {
    }

    public void resume() {
    }

    public void suspend() {
    }
}
