// Stand-in for the vendor's feature toggle library, written from its callers.
package com.renrilin.featuretoggle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The feature a service, handler or command belongs to; it is left out while the feature is disabled.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AssociatedFeatureToggle {

    FeatureToggle value();
}
