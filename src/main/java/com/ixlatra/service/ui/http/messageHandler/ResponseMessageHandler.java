package com.ixlatra.service.ui.http.messageHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The handler that a legacy HTTP response message runs through before it is returned.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseMessageHandler {

    Class<? extends AResponseMessageHandler> value();
}
