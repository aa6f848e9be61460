/* Stand-in for the ironSource AdQuality SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.adqualitysdk.sdk;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void changeUserId(String userId) {
    }

    public void sendCustomMediationRevenue(ISAdQualityCustomMediationRevenue revenue) {
    }
}
