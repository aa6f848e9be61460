/*
 * Immutable pair of an IP address and an ISO code, both fixed at construction and possibly null.
 */
package com.nordanix.plugins.gluanalytics;

/** The player's location as the geo lookup reported it. */
public class GeoLocation {
    public final String ipAddress;
    public final String isoCode;

    public GeoLocation(String ipAddress, String isoCode) {
        this.ipAddress = ipAddress;
        this.isoCode = isoCode;
    }
}
