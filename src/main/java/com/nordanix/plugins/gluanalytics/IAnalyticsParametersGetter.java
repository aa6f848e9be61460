/*
 * Five string getters for the identifiers on every record; IAnalytics extends this, so any
 * analytics object supplies them.
 */
package com.nordanix.plugins.gluanalytics;

/** The identifiers analytics stamps on its records, read-only. */
public interface IAnalyticsParametersGetter {
    String getAnalyticsApplicationName();

    String getAnalyticsDeviceIdentifier();

    String getAnalyticsEnvironment();

    String getRevenueIdentifier();

    String getSessionIdentifier();
}
