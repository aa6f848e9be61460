/* Stand-in for Google Mobile Ads (not served here): an ad request, with the custom targeting it carries. */
package com.google.android.gms.ads;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    final Map<String, String> customTargeting;

    protected AdRequest(Map<String, String> customTargeting) {
        this.customTargeting = new LinkedHashMap<>(customTargeting);
    }
}
