package com.renrilin.utils;

import com.renrilin.utils.properties.TypedProperty;

/**
 * An injectable face of {@link SystemProperties}.
 */
public class SystemPropertiesService {

    public Os getOs() {
        return SystemProperties.getOs();
    }

    public boolean isOs(final Os os) {
        return SystemProperties.isOs(os);
    }

    public boolean isRootInstall() {
        return SystemProperties.isRootInstall();
    }

    public String getUserHome() {
        return SystemProperties.getUserHome();
    }

    public <T> T getProperty(final TypedProperty<T> property) {
        return property.getValue();
    }
}
