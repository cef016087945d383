package com.renrilin.utils;

import java.util.Properties;

/**
 * Program arguments as properties: each "name=value" (or "-Dname=value") argument is a property, a
 * bare word is a property with an empty value.
 */
public class AppUtil {

    public static Properties getCommandLineProperties(final String[] args) {
        final Properties props = new Properties();
        if (args != null) {
            for (String arg : args) {
                put(props, arg);
            }
        }
        return props;
    }

    /** The same from one line, split at spaces outside double quotes. */
    public static Properties fromString(final String line) {
        return getCommandLineProperties(LangUtils.split(line, " \t"));
    }

    private static void put(final Properties props, final String arg) {
        String s = arg.trim();
        if (s.startsWith("-D")) {
            s = s.substring(2);
        }
        if (s.isEmpty()) {
            return;
        }
        final int eq = s.indexOf('=');
        if (eq < 0) {
            props.setProperty(s, "");
        } else {
            props.setProperty(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
        }
    }
}
