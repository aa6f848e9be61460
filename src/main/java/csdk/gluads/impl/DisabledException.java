/*
 * Checked exception with the fixed message "Disabled.", so callers must catch it or declare it.
 */
package csdk.gluads.impl;

/**
 * Marks an SDK that is turned off.
 */
public class DisabledException extends Exception {
    public DisabledException() {
        super("Disabled.");
    }
}
