package com.renrilin.utils;

import java.util.regex.Pattern;

/**
 * Standard Base64 (RFC 4648) with padding.
 */
public class Base64 {

    private static final Pattern VALID = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

    public static String encode(final byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(final String text) throws Base64DecodingException {
        try {
            return java.util.Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodingException(e);
        }
    }

    /** True for padded Base64 text; line breaks and other characters make it invalid. */
    public static boolean isValid(final String text) {
        return text != null && VALID.matcher(text).matches();
    }
}
