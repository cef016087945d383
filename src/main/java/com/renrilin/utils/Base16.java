package com.renrilin.utils;

import java.util.HexFormat;

/**
 * Hex text of bytes, two lower-case digits a byte.
 */
public class Base16 {

    public String encode(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
