/*
 * Holds a single public flag that is read and written directly; it starts false.
 */
package csdk.gluads;

/**
 * Debug switches of one ads system.
 */
public class DebugSettings {
    public boolean isToastEnabled;
}
