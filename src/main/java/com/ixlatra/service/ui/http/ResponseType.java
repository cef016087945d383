package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.message.IHttpMessage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The response messages that answer a legacy HTTP request message.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseType {

    Class<? extends IHttpMessage>[] value();
}
