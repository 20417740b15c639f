package net.zalrira.extutils;

/**
 * Base64 encoding (RFC 4648, standard alphabet with padding).
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
