package com.renrilin.service.storage;

import com.renrilin.licensedfeature.LicensedFeatureAllowance;

import java.util.Collection;

/**
 * The licensed features last received from the authority.
 */
interface ILicensedFeaturesTable {

    /**
     * Replaces the stored features.
     */
    void setLicensedFeatures(Collection<LicensedFeatureAllowance> licensedFeatures);

    Collection<LicensedFeatureAllowance> getLicensedFeatures();
}
