/* Stand-in for the Tapjoy SDK (not served here): the members the ads code calls, doing nothing. */
package com.tapjoy;

public class TJPrivacyPolicy {
    /**
     * Ignored here, as are the other setters; the real policy records these consent settings.
     */
    public void setUserConsent(TJStatus status) {
    }

    public void setSubjectToGDPR(TJStatus status) {
    }

    public void setUSPrivacy(String privacy) {
    }

    public void setBelowConsentAge(TJStatus status) {
    }
}
