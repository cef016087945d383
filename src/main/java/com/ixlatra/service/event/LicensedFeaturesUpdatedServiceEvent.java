package com.ixlatra.service.event;

import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.licensedfeature.LicensedFeatureService;

/**
 * Event to inform interested parties when any of the licensed features have been updated.
 */
public class LicensedFeaturesUpdatedServiceEvent implements IServiceEvent {

    /**
     * Looked up on every call, not captured when the event is created, so it reflects the license
     * state at read time.
     */
    public boolean isAifLicensed() {
        return DependencyInjectionBridge.getDependency(LicensedFeatureService.class)
            .isLicensed(LicensedFeature.ADVANCED_INTELLIGENCE_FEED);
    }

}
