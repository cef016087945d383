// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a receiveMessage method: the kinds of peer it accepts the message from. Messages from a session whose
 * remote identity is not listed are dropped.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MessageSources {

    PeerEntity[] value();
}
