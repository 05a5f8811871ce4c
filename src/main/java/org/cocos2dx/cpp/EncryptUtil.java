/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lower-case hex, two
 * characters per byte, so 32 characters for the 16-byte digest.
 */
package org.cocos2dx.cpp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {
    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder str = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Formatter prints a negative byte as its unsigned value, so -1 becomes "ff" and
                // never "ffffffff".
                str.append(String.format("%02x", b));
            }
            return str.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
