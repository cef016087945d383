/*
 * Command that reports whether one given feature is currently licensed, delegating the lookup to
 * the injected licensed feature service.
 */
package com.renrilin.licensedfeature;

import com.renrilin.service.ApiClientCmd;

import java.util.Objects;

import javax.inject.Inject;

public class IsFeatureLicensedCmd extends ApiClientCmd<Boolean> {
    private final LicensedFeature feature;

    @Inject
    private LicensedFeatureService licensedFeatureService;

    public IsFeatureLicensedCmd(LicensedFeature feature) {
        // A null feature fails here with NullPointerException, before any lookup can run.
        this.feature = Objects.requireNonNull(feature);
    }

    @Override
    public Boolean exec() {
        return licensedFeatureService.isLicensed(feature);
    }
}
