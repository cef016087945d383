// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A default that replaces the one of @Property on the given cluster. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyDefault {
    Cluster cluster();

    String defaultValue();

    enum Cluster {
        /** Development and test installs (SystemProperties.isDevEnv). */
        DEV_AND_TEST
    }
}
