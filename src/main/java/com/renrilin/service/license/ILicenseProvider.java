package com.renrilin.service.license;

/**
 * Provides license plan details.
 */
public interface ILicenseProvider {
    /**
     * Check if the plan grants V2 plan permission.
     */
    boolean hasV2PlanPermission();
}
