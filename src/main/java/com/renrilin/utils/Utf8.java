package com.renrilin.utils;

import java.nio.charset.StandardCharsets;

public class Utf8 {

    public static byte[] getBytes(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String newString(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
