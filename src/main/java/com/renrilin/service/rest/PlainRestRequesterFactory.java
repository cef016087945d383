/*
 * Guice binding annotation, kept at runtime, that tags a field, method or parameter to receive one
 * specific requester factory binding.
 */
package com.renrilin.service.rest;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface PlainRestRequesterFactory {}
