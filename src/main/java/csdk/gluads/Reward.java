/*
 * Immutable value describing one granted reward; all six fields are set once in the constructor
 * and never change.
 */
package csdk.gluads;

/**
 * A reward paid for a rewarded ad: the item and amount, and where it came from.
 */
public class Reward {
    public final String identifier;
    public final String placement;
    public final String mediationNetwork;
    public final String advertisementType;
    public final String item;
    /**
     * A plain int with no range check, so zero or negative amounts pass through unchanged.
     */
    public final int amount;

    public Reward(String identifier, String placement, String mediationNetwork, String advertisementType, String item, int amount) {
        this.identifier = identifier;
        this.placement = placement;
        this.mediationNetwork = mediationNetwork;
        this.advertisementType = advertisementType;
        this.item = item;
        this.amount = amount;
    }
}
