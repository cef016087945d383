package com.renrilin.utils;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks HTML against the links-and-formatting policy: headers, paragraphs, anchors, bold, italic,
 * strikethrough and line breaks, with href (http, https or mailto) as the only attribute.
 */
public class HTMLSanitizer {

    private static final Set<String> TAGS = Set.of("h1", "h2", "h3", "h4", "h5", "h6", "p", "a", "b", "strong", "i",
            "em", "s", "strike", "del", "br");
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\\s+[^<>]*?)?)\\s*(/?)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s*([a-zA-Z-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    private static final Pattern SAFE_URL = Pattern.compile("(?i)(https?://|mailto:)[^\\s\"'<>]*");

    public boolean matchesLinksAndFormattingPolicy(final String html) {
        final Matcher m = TAG.matcher(html);
        int end = 0;
        while (m.find()) {
            if (html.substring(end, m.start()).indexOf('<') >= 0) {
                return false;
            }
            end = m.end();
            final String name = m.group(2).toLowerCase();
            if (!TAGS.contains(name) || !allowedAttributes(name, m.group(3), !m.group(1).isEmpty())) {
                return false;
            }
        }
        return html.substring(end).indexOf('<') < 0;
    }

    private static boolean allowedAttributes(final String tag, final String attributes, final boolean closing) {
        if (attributes.isBlank()) {
            return true;
        }
        if (closing || !tag.equals("a")) {
            return false;
        }
        final Matcher a = ATTRIBUTE.matcher(attributes);
        int end = 0;
        while (a.lookingAt()) {
            final String value = a.group(2).substring(1, a.group(2).length() - 1);
            if (!a.group(1).equalsIgnoreCase("href") || !SAFE_URL.matcher(value.trim()).matches()) {
                return false;
            }
            end = a.end();
            a.region(end, attributes.length());
        }
        return attributes.substring(end).isBlank();
    }
}
