package com.renrilin.utils;

import java.io.File;
import java.util.Properties;
import java.util.Set;

/**
 * Typed reads of a Properties object. Values may be trimmed; names may be matched ignoring case.
 */
public class PropertiesUtil {

    private final Properties properties;
    private final boolean trim;
    private final boolean ignoreCase;

    public PropertiesUtil() {
        this(new Properties());
    }

    public PropertiesUtil(final Properties properties) {
        this(properties, true, false);
    }

    public PropertiesUtil(final Properties properties, final boolean trim, final boolean ignoreCase) {
        this.properties = properties;
        this.trim = trim;
        this.ignoreCase = ignoreCase;
    }

    public Properties getProperties() {
        return properties;
    }

    public Set<Object> keySet() {
        return properties.keySet();
    }

    /** Copies every property of the other set into this one, replacing those of the same name. */
    public void setFromAnother(final Properties other) {
        for (String name : other.stringPropertyNames()) {
            properties.setProperty(name, other.getProperty(name));
        }
    }

    public String getProperty(final String name) {
        String value = properties.getProperty(name);
        if (value == null && ignoreCase) {
            for (String key : properties.stringPropertyNames()) {
                if (key.equalsIgnoreCase(name)) {
                    value = properties.getProperty(key);
                    break;
                }
            }
        }
        return value != null && trim ? value.trim() : value;
    }

    public String getOptional(final String name) {
        return getProperty(name);
    }

    public String getOptional(final String name, final String defaultValue) {
        final String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    /** The file the named property gives, or null without it. */
    public File getOptionalFile(final String name) {
        final String value = getProperty(name);
        return value == null ? null : new File(value);
    }

    public String getRequired(final String name) {
        final String value = getProperty(name);
        if (value == null) {
            throw new IllegalStateException("Missing required property " + name);
        }
        return value;
    }

    public long getRequiredLong(final String name) {
        return Long.parseLong(getRequired(name));
    }
}
