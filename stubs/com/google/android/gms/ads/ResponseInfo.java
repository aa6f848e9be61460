/* Stand-in for Google Mobile Ads (not served here): the response information of an ad. */
package com.google.android.gms.ads;

public class ResponseInfo {
}
