// Stand-in for the vendor's config library, written from its callers: how a config is being loaded.
package com.renrilin.config;

/**
 * Says where a config being read comes from: an update from the authority, or the saved copy
 * (with or without checking it).
 */
public class ConfigProperties {

    private final boolean authorityUpdate;
    private final boolean validate;

    private ConfigProperties(final boolean authorityUpdate, final boolean validate) {
        this.authorityUpdate = authorityUpdate;
        this.validate = validate;
    }

    @Override
    public String toString() {
        return "ConfigProperties[authorityUpdate=" + authorityUpdate + ", validate=" + validate + "]";
    }

    public static class Builder {

        public ConfigProperties buildAuthorityUpdate() {
            return new ConfigProperties(true, true);
        }

        public ConfigProperties buildLoadFromDisk(final boolean validate) {
            return new ConfigProperties(false, validate);
        }
    }
}
