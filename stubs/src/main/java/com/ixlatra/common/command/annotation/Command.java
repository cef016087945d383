// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String constant of a command mapping as a command name, bound to its implementing class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Command {

    Class<?> cls();

    boolean visible() default true;

    String[] aliases() default {};
}
