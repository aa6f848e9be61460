/*
 * Computes an HMAC-SHA256 into a caller's buffer without allocating a result array.
 */
package com.nordanix.plugins.gluanalytics.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /** HMAC-SHA256 of in[off, off + len) under key, written as 32 bytes to out at outOff. */
    public static void hmacSHA256(byte[] in, int off, int len, byte[] key, byte[] out, int outOff)
            throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
        // A fresh Mac per call shares no state between calls or threads; doFinal throws
        // ShortBufferException when out has fewer than 32 bytes from outOff.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(in, off, len);
        mac.doFinal(out, outOff);
    }
}
