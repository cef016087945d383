/*
 * Static access to a single Text bundle loaded lazily from "custom/txt"; the string, plural and
 * elapsed-time lookups all delegate to it. Supported locales are parsed once from the ".locales"
 * entry and cached. localeToUse picks the first candidate that exactly equals a supported locale,
 * falling back to English.
 */
package com.ixlatra.service;

import com.renrilin.i18n.LocaleUtil;
import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CPText {
    private CPText() {
    }

    /**
     * Created on first use by getTextInstance and reset to null by clearInstance.
     */
    private static Text text;

    private static Locale[] supportedLocales = null;

    public static final String EMPTY = "";

    public static Text getTextInstance() {
        if (text == null) {
            text = new Text("custom/txt", "txt");
        }

        return text;
    }

    /**
     * The next lookup rebuilds the bundle; the cached supported-locale array is kept.
     */
    public static void clearInstance() {
        text = null;
    }

    public static String getString(String key, Object... objects) {
        return getTextInstance().getString(key, objects);
    }

    public static String getPlural(String key, long files) {
        return getTextInstance().getPlural(key, files);
    }

    public static String getElapsedTimeString(long millis) {
        return getTextInstance().getElapsedTimeString(millis);
    }

    public static String getElapsedTimeString(long millis, boolean round) {
        return getTextInstance().getElapsedTimeString(millis, round);
    }

    public static String getAppName() {
        return getString("application.name");
    }

    /**
     * Built once from the comma list under ".locales" and reused on later calls, even after
     * clearInstance.
     */
    public static Locale[] getSupportedLocales() {
        if (supportedLocales == null) {
            final List<Locale> locales = new ArrayList<Locale>();
            final String localesCommaList = getString(".locales");
            final List<String> localesList = LangUtils.toList(localesCommaList);
            for (final String localeName : localesList) {
                final Locale l = LocaleUtil.getLocale(localeName);
                locales.add(l);
            }

            supportedLocales = locales.toArray(new Locale[0]);
        }

        return supportedLocales;
    }

    /**
     * Uses equals, so a locale with a variant or country matches only an identical supported
     * entry; null never matches.
     */
    private static boolean isExactlySupportedLocale(Locale locale) {
        if (locale == null) {
            return false;
        }

        for (final Locale l : getSupportedLocales()) {
            if (l.equals(locale)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Order is the locale itself, then its language and country, then its language alone, then the
     * same three for the backup locale, then English. Repeated entries are harmless because the
     * first match wins.
     */
    private static List<Locale> localesToTry(Locale locale, Locale backupLocale) {
        final List<Locale> list = new ArrayList<Locale>();

        if (locale != null) {
            list.add(locale);
            list.add(new Locale(locale.getLanguage(), locale.getCountry()));
            list.add(new Locale(locale.getLanguage()));
        }

        if (backupLocale != null) {
            list.add(backupLocale);
            list.add(new Locale(backupLocale.getLanguage(), backupLocale.getCountry()));
            list.add(new Locale(backupLocale.getLanguage()));
        }

        list.add(Locale.ENGLISH);

        return list;
    }

    /**
     * For example, fr_CA with supported locales en and fr fails on fr_CA twice, then matches fr.
     */
    public static Locale localeToUse(Locale locale, Locale secondaryLocale) {

        for (final Locale l : localesToTry(locale, secondaryLocale)) {
            if (isExactlySupportedLocale(l)) {
                return l;
            }
        }

        return Locale.ENGLISH;
    }

}
