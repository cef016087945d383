package com.renrilin.utils;

import java.util.List;
import java.util.regex.Pattern;

import com.renrilin.crypto.SHA256Value;

/**
 * A list of regular expressions that a path or name matches when any of them matches it whole.
 */
public interface IPatternList {

    boolean match(String text);

    List<String> getPatternStrings();

    List<Pattern> getPatterns();

    void addPatterns(IPatternList other);

    /** A checksum of the pattern strings in their order. */
    SHA256Value getSHA256Checksum();
}
