/*
 * Lets the components of one ads system share a single Tapjoy connect-state object through one
 * public field.
 */
package csdk.gluads;

import csdk.gluads.tapjoy.TapjoyConnectState;

/**
 * Settings shared by the components of one ads system.
 */
public class CustomSettings {
    public TapjoyConnectState tapjoyConnectState;
}
