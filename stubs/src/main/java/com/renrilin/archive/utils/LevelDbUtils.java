// Stand-in for the vendor's archive library, written from its callers: text keys as UTF-8 bytes.
package com.renrilin.archive.utils;

import java.nio.charset.StandardCharsets;

public final class LevelDbUtils {

    private LevelDbUtils() {
    }

    public static byte[] fromString(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
