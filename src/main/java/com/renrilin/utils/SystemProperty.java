package com.renrilin.utils;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/**
 * JVM system properties that the service lets the user change.
 */
@PropertyContainer
public final class SystemProperty {

    private SystemProperty() {
    }

    @Property(name = "java.net.preferIPv4Stack", defaultValue = "false", requiresRestart = false)
    @PropertyDescription("Use IPv4 addresses only; takes effect when the JVM starts.")
    public static final BooleanProperty PREFER_IP4 = BooleanProperty.create();
}
