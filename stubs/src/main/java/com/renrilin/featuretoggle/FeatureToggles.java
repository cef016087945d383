// Stand-in for the vendor's feature toggle library, written from its callers: features are
// disabled by naming them, comma-separated, in the system property "featuretoggle.disabled".
package com.renrilin.featuretoggle;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.EnumSet;
import java.util.Set;

public final class FeatureToggles {

    private static final Logger log = LoggerFactory.getLogger(FeatureToggles.class);

    static final String DISABLED_PROPERTY = "featuretoggle.disabled";

    private FeatureToggles() {
    }

    public static Set<FeatureToggle> getDisabledFeatures() {
        Set<FeatureToggle> disabled = EnumSet.noneOf(FeatureToggle.class);
        String names = System.getProperty(DISABLED_PROPERTY, "");
        for (String name : names.split(",")) {
            for (FeatureToggle toggle : FeatureToggle.values()) {
                if (toggle.name().equalsIgnoreCase(name.trim())) {
                    disabled.add(toggle);
                }
            }
        }
        return disabled;
    }

    /**
     * True when the class carries an AssociatedFeatureToggle whose feature is disabled; the reason
     * is logged then.
     */
    public static boolean isAssociatedFeatureDisabled(Class<?> cls, String reason) {
        AssociatedFeatureToggle toggle = cls.getAnnotation(AssociatedFeatureToggle.class);
        if (toggle == null || !getDisabledFeatures().contains(toggle.value())) {
            return false;
        }
        log.info("Feature {} is disabled. {} class={}", toggle.value(), reason, cls.getName());
        return true;
    }
}
