// Stand-in for the vendor's i18n library, written from its callers: texts of a resource bundle with a custom bundle over it.
package com.renrilin.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.renrilin.utils.Time;

/**
 * Texts of the default locale: a key is looked up in the custom bundle first (when there is one),
 * then in the base bundle. A missing key gives the key itself.
 */
public class Text {

    private static Text instance;

    private final ResourceBundle custom;
    private final ResourceBundle base;

    public Text(final String customBundleName, final String bundleName) {
        this.custom = load(customBundleName);
        this.base = load(bundleName);
    }

    public static synchronized void setInstance(final Text text) {
        instance = text;
    }

    /** The text of the key; with objects, formatted by MessageFormat. */
    public String getString(final String key, final Object... objects) {
        final String format = lookup(key);
        if (format == null) {
            return key;
        }
        return objects.length == 0 ? format : MessageFormat.format(format, objects);
    }

    /** The text of key.none, key.one or key.many for the count, with {0} the count. */
    public String getPlural(final String key, final long count) {
        final String suffix = count <= 0 ? ".none" : count == 1 ? ".one" : ".many";
        return getString(key + suffix, count);
    }

    public String getElapsedTimeString(final long millis) {
        return Time.getElapsedTimeString(millis);
    }

    /** With round, only the largest unit, rounded; for example 1 hour 40 minutes is "2 hours". */
    public String getElapsedTimeString(final long millis, final boolean round) {
        if (!round) {
            return getElapsedTimeString(millis);
        }
        final long[] units = {86_400_000L, 3_600_000L, 60_000L, 1000L};
        final String[] names = {"day", "hour", "minute", "second"};
        for (int i = 0; i < units.length; i++) {
            if (millis >= units[i] || i == units.length - 1) {
                final long n = Math.round((double) millis / units[i]);
                return n + " " + names[i] + (n == 1 ? "" : "s");
            }
        }
        throw new AssertionError();
    }

    private String lookup(final String key) {
        for (ResourceBundle b : new ResourceBundle[] {custom, base}) {
            if (b != null && b.containsKey(key)) {
                return b.getString(key);
            }
        }
        return null;
    }

    private static ResourceBundle load(final String name) {
        try {
            return ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
