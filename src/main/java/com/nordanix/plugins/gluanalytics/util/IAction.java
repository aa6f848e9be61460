/*
 * A callback with no arguments and no result, usable as a lambda target.
 */
package com.nordanix.plugins.gluanalytics.util;

public interface IAction {
    void apply();
}
