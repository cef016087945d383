package com.renrilin.utils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.renrilin.crypto.SHA256Value;

/**
 * Regular expressions, each matched against the whole text ignoring case. A literal is kept escaped
 * as "\Q...\E", so it stays a regular expression that matches just that text.
 */
public class PatternList implements IPatternList, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final String QUOTE_START = "\\Q";
    private static final String QUOTE_END = "\\E";

    private ArrayList<String> patterns = new ArrayList<>();
    private transient List<Pattern> compiled;

    public static String escape(final String literal) {
        return Pattern.quote(literal);
    }

    public static boolean isEscaped(final String pattern) {
        return pattern.startsWith(QUOTE_START) && pattern.endsWith(QUOTE_END)
                && pattern.indexOf(QUOTE_END) == pattern.length() - QUOTE_END.length();
    }

    /** The literal text of an escaped pattern; other patterns come back unchanged. */
    public static String unescape(final String pattern) {
        if (!isEscaped(pattern)) {
            return pattern;
        }
        return pattern.substring(QUOTE_START.length(), pattern.length() - QUOTE_END.length());
    }

    public synchronized void addPattern(final String pattern) {
        if (!patterns.contains(pattern)) {
            patterns.add(pattern);
            compiled = null;
        }
    }

    @Override
    public void addPatterns(final IPatternList other) {
        for (String p : other.getPatternStrings()) {
            addPattern(p);
        }
    }

    /** A copy of the pattern strings. */
    @Override
    public synchronized List<String> getPatternStrings() {
        return new ArrayList<>(patterns);
    }

    @Override
    public synchronized List<Pattern> getPatterns() {
        if (compiled == null) {
            final List<Pattern> list = new ArrayList<>();
            for (String p : patterns) {
                list.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            }
            compiled = list;
        }
        return compiled;
    }

    @Override
    public boolean match(final String text) {
        if (text == null) {
            return false;
        }
        for (Pattern p : getPatterns()) {
            if (p.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SHA256Value getSHA256Checksum() {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, getPatternStrings());
            return new SHA256Value(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void update(final MessageDigest digest, final List<String> patterns) {
        for (String p : patterns) {
            digest.update(p.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '\n');
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object clone() {
        try {
            final PatternList copy = (PatternList) super.clone();
            copy.patterns = (ArrayList<String>) patterns.clone();
            copy.compiled = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public synchronized boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && patterns.equals(((PatternList) o).patterns);
    }

    @Override
    public synchronized int hashCode() {
        return patterns.hashCode();
    }

    @Override
    public synchronized String toString() {
        return patterns.toString();
    }
}
