/*
 * Command that returns the current licensed feature allowances held by the injected service, as an
 * immutable collection.
 */
package com.renrilin.licensedfeature;

import com.renrilin.core.CommandException;
import com.renrilin.service.ApiClientCmd;
import com.google.common.collect.ImmutableCollection;

import javax.inject.Inject;

public class GetLicensedFeaturesCmd extends ApiClientCmd<ImmutableCollection<LicensedFeatureAllowance>> {

    @Inject
    private LicensedFeatureService licensedFeatures;

    @Override
    public ImmutableCollection<LicensedFeatureAllowance> exec() throws CommandException {
        // Returns the service's in-memory snapshot directly, without contacting the authority.
        return licensedFeatures.getLicensedFeatures();
    }
}
