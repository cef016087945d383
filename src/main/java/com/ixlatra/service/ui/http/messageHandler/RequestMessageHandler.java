package com.ixlatra.service.ui.http.messageHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The handler that a legacy HTTP request message is handed to before it is dispatched.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestMessageHandler {

    Class<? extends IRequestMessageHandler> value();
}
