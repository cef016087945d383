package com.ixlatra.service.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command type that is executed without authentication.
 * <p>
 * Careful thought and consideration must go into this decision for a command to not be authenticated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface NoAuthentication {
    // tag interface used to identify commands that will not authenticate
}
