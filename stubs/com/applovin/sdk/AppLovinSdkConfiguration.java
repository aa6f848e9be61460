/* Stand-in for the AppLovin MAX SDK (not served here): the members the ads code calls, doing nothing. */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
