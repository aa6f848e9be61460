/*
 * Holds constants for the ads code, including a fixed list of ad network tags exposed as a public
 * array.
 */
package csdk.gluads;

/**
 * Constants shared by the ads components.
 */
public final class Consts {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Consts() {}

    /**
     * Every network tag that takes part in privacy staging or is broadcast as the network that
     * served an ad. Each tag registered while the privacy callbacks run must be here, since those
     * callbacks are kept in a map keyed by tag that is walked at that moment.
     */
    public static final String[] SDK_ARRAY_AD_NETWORKS = {
            "adMob", "anzu", "appLovin", "facebookAudienceNetwork", "fyber", "ironSource",
            "mintegral", "tapjoy", "unityAds", "vungle"
    };
}
