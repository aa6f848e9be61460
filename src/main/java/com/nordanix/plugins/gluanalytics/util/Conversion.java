/*
 * Converts dollar amounts to whole cents.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Conversion {
    /** Whole cents, half a cent rounded away from zero: 1.995 gives 200. */
    public static Long usdToCents(double usd) {
        // valueOf uses the double's decimal string, so 1.995 stays exact; -0.125 gives -13.
        return BigDecimal.valueOf(usd).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}
