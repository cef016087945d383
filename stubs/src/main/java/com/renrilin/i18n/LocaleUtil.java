// Stand-in for the vendor's i18n library, written from its callers: locales from their names.
package com.renrilin.i18n;

import java.util.Locale;

public class LocaleUtil {

    /** The locale of a name such as "fr", "en_US" or "en-US". */
    public static Locale getLocale(final String name) {
        final String[] parts = name.trim().split("[_-]", 3);
        if (parts.length == 1) {
            return Locale.of(parts[0]);
        } else if (parts.length == 2) {
            return Locale.of(parts[0], parts[1]);
        }
        return Locale.of(parts[0], parts[1], parts[2]);
    }

    /** The locale of the name, or null for a blank name. */
    public static Locale getLocaleOrNull(final String name) {
        return name == null || name.isBlank() ? null : getLocale(name);
    }
}
