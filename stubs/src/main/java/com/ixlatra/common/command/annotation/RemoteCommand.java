// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String constant of a command mapping as a command name whose class is loaded by name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RemoteCommand {

    String impl();

    boolean visible() default true;

    String[] aliases() default {};
}
