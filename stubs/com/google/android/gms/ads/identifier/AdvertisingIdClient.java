/* Stand-in for Play Services' advertising-id client (not served here): this device has no advertising id. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static final class Info {
        public String getId() {
            return null;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Always throws in this stub, while Play Services returns the device's advertising id
        // info.
        throw new IOException("No advertising id.");
    }
}
