/* Stand-in for the ironSource (LevelPlay) SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
