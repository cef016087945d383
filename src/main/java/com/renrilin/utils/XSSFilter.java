package com.renrilin.utils;

import java.util.regex.Pattern;

/**
 * Plain text from user input: markup tags and control characters are removed, and any '<' or '>'
 * left over.
 */
public class XSSFilter {

    private static final Pattern TAG = Pattern.compile("<[^<>]*>");
    private static final Pattern UNSAFE = Pattern.compile("[<>\\p{Cntrl}]");

    public static String text(final String input) {
        if (input == null) {
            return null;
        }
        return UNSAFE.matcher(TAG.matcher(input).replaceAll("")).replaceAll("");
    }
}
