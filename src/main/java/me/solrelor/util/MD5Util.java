/*
 * Turns a string into the hex form of its MD5 digest.
 */
package me.solrelor.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Util {

    /** MD5 of the UTF-8 bytes of str. */
    public static String getMD5(String str) {
        try {
            // A null str throws NullPointerException here, before any digest is made.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the signed byte non-negative, and %02x keeps leading zeros: byte
                // -1 gives ff, byte 10 gives 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform ships MD5.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java platforms, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
