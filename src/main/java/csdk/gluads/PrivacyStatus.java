/*
 * Immutable set of six privacy flags, fixed at construction and read directly by the code that
 * configures the networks.
 */
package csdk.gluads;

/**
 * The user's privacy status as the ad networks need it. The teen flag arrives under the key
 * "teen".
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;
    public final boolean teenUser;

    /**
     * Arguments are stored by position, so callers must pass them in exactly this order; the last
     * one, named teen, lands in teenUser.
     */
    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut, boolean underAgeUser, boolean teen) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
        this.teenUser = teen;
    }
}
