package com.renrilin.utils;

/**
 * Checks and cleans user input.
 */
public class Validate {

    /** The input as trimmed plain text, see {@link XSSFilter#text}. */
    public static String filter(final String input) {
        final String text = XSSFilter.text(input);
        return text == null ? null : text.trim();
    }
}
