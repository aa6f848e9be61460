/*
 * Reads total RAM from ActivityManager and the core count from DeviceUtil, then picks the highest
 * tier whose two thresholds the device both meets.
 */
package csdk.glucentralservices.devicetiers;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sorts the device into a tier. No table of device models is kept, so every tier is estimated
 * from RAM and CPU cores and flagged as fallback.
 */
public class DeviceTiers {
  /**
   * Binary gigabyte, so 6 * GB is 6442450944 bytes and 3 * GB is 3221225472 bytes.
   */
  private static final long GB = 1024L * 1024L * 1024L;

  public static DeviceTier getDeviceTier(Context context) {
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
    long ram = memoryInfo.totalMem;
    int cores = DeviceUtil.getCpuCount();

    int tier;
    // Both limits must hold. For example, 8 GB with 6 cores fails tier 3 on cores and lands in
    // tier 2, while 2 GB with 8 cores falls to tier 1.
    if (ram >= 6 * GB && cores >= 8) {
      tier = 3;
    } else if (ram >= 3 * GB && cores >= 4) {
      tier = 2;
    } else {
      tier = 1;
    }
    return new DeviceTier(tier, true);
  }
}
