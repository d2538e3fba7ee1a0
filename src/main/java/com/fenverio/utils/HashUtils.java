package com.fenverio.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Ids sent to the update server: the MD5 of a string (the app id, the board id
 * customerId + "-" + broadCode) as 32 lower-case hex digits.
 */
public class HashUtils {

    public static String md5(String s) {
        try {
            // UTF-8 gives the same bytes, and so the same id, whatever the device's default
            // charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The mask undoes the sign of Java bytes: -1 gives "ff", 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
