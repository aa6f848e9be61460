/* Stand-in for Facebook Audience Network's ad settings (not served here): the members the ads code calls, doing nothing. */
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}
