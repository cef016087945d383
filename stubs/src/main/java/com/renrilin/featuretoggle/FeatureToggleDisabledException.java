// Stand-in for the vendor's feature toggle library, written from its callers.
package com.renrilin.featuretoggle;

import com.renrilin.core.CommandException;

/**
 * A command of a disabled feature was asked to run.
 */
public class FeatureToggleDisabledException extends CommandException {

    private static final long serialVersionUID = 6212399472350946619L;

    public FeatureToggleDisabledException(Class<?> cls) {
        super(Error.SYSTEM, "Attempt to run {} while its feature is disabled.", cls.getSimpleName());
    }
}
