/*
 * Guice scope annotation that AbstractAuthorizedModule binds to AuthorizedScope and checks for on
 * services at runtime, which needs runtime retention.
 */
package com.renrilin.service;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@ScopeAnnotation
public @interface AuthScope {}
