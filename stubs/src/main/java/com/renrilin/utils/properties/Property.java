// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the system property behind a typed property field and gives its default. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String name();

    String defaultValue() default "";

    /** With no system property set, the value is null instead of the default. */
    boolean defaultToNull() default false;

    /** The first value read is kept until the service restarts. */
    boolean requiresRestart();
}
