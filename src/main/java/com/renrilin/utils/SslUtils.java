package com.renrilin.utils;

/**
 * Turns server addresses into https URLs.
 */
public class SslUtils {

    /** "http://host" becomes "https://host"; an address without a scheme gets "https://". */
    public String convertToHttps(final String url) {
        if (url == null) {
            return null;
        }
        if (url.regionMatches(true, 0, "https://", 0, 8)) {
            return url;
        }
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + url.substring(7);
        }
        return "https://" + url;
    }
}
