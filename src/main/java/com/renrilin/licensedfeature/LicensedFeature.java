package com.renrilin.licensedfeature;

/**
 * Features that the authority may license to this device.
 */
public enum LicensedFeature {
    ADVANCED_ENDPOINT_MONITORING,
    ADVANCED_INTELLIGENCE_FEED,
    UI_CUSTOMIZATIONS,
    USMT_INTEGRATION
}
