/* Stand-in for the ironSource AdQuality SDK (not served here): the members the ads code calls, doing nothing. */
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityCustomMediationRevenue {
    public static class Builder {
        public Builder setMediationNetwork(ISAdQualityMediationNetwork network) {
            return this;
        }

        public Builder setAdType(ISAdQualityAdType adType) {
            return this;
        }

        public Builder setPlacement(String placement) {
            return this;
        }

        public Builder setRevenue(double revenue) {
            return this;
        }

        public ISAdQualityCustomMediationRevenue build() {
            return new ISAdQualityCustomMediationRevenue();
        }
    }
}
