package com.renrilin.licensedfeature;

import java.io.Serializable;
import java.util.Objects;

/**
 * One feature the authority licensed to this device.
 */
public final class LicensedFeatureAllowance implements Serializable {

    private static final long serialVersionUID = 1937046153618020743L;

    private final LicensedFeature licensedFeature;

    public LicensedFeatureAllowance(LicensedFeature licensedFeature) {
        this.licensedFeature = Objects.requireNonNull(licensedFeature);
    }

    public LicensedFeature getLicensedFeature() {
        return licensedFeature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LicensedFeatureAllowance && ((LicensedFeatureAllowance) o).licensedFeature == licensedFeature;
    }

    @Override
    public int hashCode() {
        return licensedFeature.hashCode();
    }

    @Override
    public String toString() {
        return "LicensedFeatureAllowance[" + licensedFeature + "]";
    }
}
