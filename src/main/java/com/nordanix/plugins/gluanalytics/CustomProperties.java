/*
 * Two tri-state flags, where null means unset and is distinct from false.
 */
package com.nordanix.plugins.gluanalytics;

/** The runtime properties setCustomProperties changes; null when not known. */
public class CustomProperties {
    public Boolean usageSharing;
    public Boolean internalTargetedAds;
}
