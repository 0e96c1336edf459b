/*
 * Each hash() call recomputes the digest. SHA-1's 20 bytes give 40 hex characters, and a null text
 * throws NullPointerException at getBytes.
 */
package com.talbevan.meet4u;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of one string: SHA-1 over its UTF-8 bytes, as lower-case hex.
 */
public class Hasher {
    private final String text;

    public Hasher(String text) {
        this.text = text;
    }

    public String hash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask keeps only the high nibble even for negative bytes: -1 (0xff) gives 15,
                // printed as 'f'.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 and UTF-8 are required on every Java platform, so these branches are not
            // expected to run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
