/*
 * Removes one obsolete property from universal storage as an upgrade step: isAlreadyApplied reads
 * that property to decide whether the step is done, and run deletes it and logs the removal.
 */
package com.lorbetec.service.tamperdetection;

import com.ixlatra.service.upgrade.IUpgrade;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.inject.Inject;

public class UpgradeToResetTamperDetectionState implements IUpgrade {

    public static final String NAME = UpgradeToResetTamperDetectionState.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeToResetTamperDetectionState.class, "TAMPER:: ");

    /**
     * Both methods use this same key, so the check in isAlreadyApplied and the deletion in run
     * always refer to the one property.
     */
    private final static String OLD_UNUSED_PROPERTY = "startup_ManifestValidation_reportFailureToAuthority";

    @Inject
    private UniversalStorageService universalStorage;

    /***************** IUpgrade methods *****************/

    @Override
    public boolean isAlreadyApplied() {
        // An empty stored value counts as already applied, and any non-empty value means run still
        // has to remove it.
        return universalStorage.getPropertyString(OLD_UNUSED_PROPERTY).isEmpty();
    }

    @Override
    public boolean run() {
        universalStorage.removeProperty(OLD_UNUSED_PROPERTY);
        log.info("Removed property '{}' from Universal Storage", OLD_UNUSED_PROPERTY);
        return false;
    }
}
