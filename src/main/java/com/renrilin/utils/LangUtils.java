package com.renrilin.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Null-safe checks, comparisons and joins, and a splitter that keeps double-quoted text together.
 */
public class LangUtils {

    /** True for a string that is not null and not blank. */
    public static boolean hasValue(final String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean hasElements(final Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean hasElements(final Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    public static boolean hasElements(final Object[] a) {
        return a != null && a.length > 0;
    }

    public static boolean equals(final Object a, final Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static long boundMin(final long value, final long min) {
        return Math.max(value, min);
    }

    /** The comma separated items of the text, trimmed, without empty ones. */
    public static List<String> toList(final String commaList) {
        final List<String> list = new ArrayList<>();
        if (commaList != null) {
            for (String item : commaList.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    public static String[] split(final String s, final char delimiter) {
        return split(s, String.valueOf(delimiter));
    }

    /**
     * Splits at any of the delimiter characters outside double quotes; the quotes are dropped and
     * empty parts are skipped. For example {@code cc "pause x=1" 9} gives cc, pause x=1 and 9.
     */
    public static String[] split(final String s, final String delimiters) {
        final List<String> parts = new ArrayList<>();
        final StringBuilder part = new StringBuilder();
        boolean quoted = false;
        boolean hadQuotes = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                hadQuotes = true;
            } else if (!quoted && delimiters.indexOf(c) >= 0) {
                if (part.length() > 0 || hadQuotes) {
                    parts.add(part.toString());
                }
                part.setLength(0);
                hadQuotes = false;
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0 || hadQuotes) {
            parts.add(part.toString());
        }
        return parts.toArray(new String[0]);
    }

    /** The items of an array or Iterable as "[a, b]"; anything else as String.valueOf. */
    public static String toString(final Object items) {
        return toString(items, "[", ", ", "]");
    }

    public static String toString(final Object items, final String separator) {
        return toString(items, "", separator, "");
    }

    public static String toString(final Object items, final String open, final String separator, final String close) {
        if (items == null) {
            return "null";
        }
        final List<Object> list = new ArrayList<>();
        if (items.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(items); i++) {
                list.add(Array.get(items, i));
            }
        } else if (items instanceof Iterable) {
            ((Iterable<?>) items).forEach(list::add);
        } else {
            return String.valueOf(items);
        }
        final StringBuilder sb = new StringBuilder(open);
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.append(close).toString();
    }
}
