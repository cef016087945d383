// Stand-in for the vendor's crypto library, written from its callers: marks code that deliberately uses non-FIPS crypto.
package com.renrilin.crypto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR})
public @interface NonFipsUsedThoughtfully {

    String justification();
}
