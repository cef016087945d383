package com.renrilin.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be placed on a method in the client that will cause the following to happen:
 * <ol>
 * <li>The method to be invoked in the client's active runtime context.</li>
 * <li>All context restrictions will be ignored (e.g. @ClientOnly, @AuthRequired, @NoAuthRequired).</li>
 * <li>The method is assumed to return <code>void</code></li>
 * <li>The method's return type or parameters will not be serialized back to the requesting side.</li>
 * <li>The result/voided completion of the method will not be sent back to the requesting side.</li>
 * <li>
 * If the server connection is lost prior to the message is actually received, no notification will be provided back to
 * the server.
 * </li>
 * <li>
 * The annotated method will be included as part of the Guice bound message classes. If the method is not @Override'ing
 * a method that already exists on registered message message classes, a compile error will occur. If the method is
 * annotated on an interface that is not known to the RPC system, or if the method is @Override'ing a super method that
 * itself is annotated, then the Guice binder will not know about the abstract definition of the method and will fail
 * with an exception at runtime. In order to properly support OffloadedMessages, the annotation can be used at any level
 * in the class hierarchy as long as the one that defines the Guice bindings is not the one that inherits the
 * annotation.
 * </li>
 * </ol>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface OffloadedMessage {
}
