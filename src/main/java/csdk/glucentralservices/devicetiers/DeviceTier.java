/*
 * Immutable result of DeviceTiers: a tier number plus a flag saying whether the tier was
 * estimated.
 */
package csdk.glucentralservices.devicetiers;

public class DeviceTier {
  /** 1 (low end) to 3 (high end); stays below 256. */
  public final int tier;
  /** True when the tier was estimated from the device's resources, not looked up for the model. */
  public final boolean fallback;

  public DeviceTier(int tier, boolean fallback) {
    this.tier = tier;
    this.fallback = fallback;
  }
}
