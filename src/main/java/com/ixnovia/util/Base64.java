package com.ixnovia.util;

/**
 * Base64 text for byte arrays, as stored in marshalled byte arrays and password hashes.
 * Encoding writes one line; decoding also accepts text broken into lines.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] bytes) {
        // Standard alphabet with padding and no line breaks, e.g. bytes {1, 2, 3} give "AQID".
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
