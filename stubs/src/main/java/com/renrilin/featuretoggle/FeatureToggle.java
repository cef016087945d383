// Stand-in for the vendor's feature toggle library, written from its callers.
package com.renrilin.featuretoggle;

/**
 * Features that can be switched off as a whole.
 */
public enum FeatureToggle {
    V3_PUSH_ENGINE
}
