/*
 * Merges the exclusion patterns stored in a settings value into a caller-supplied pattern list. It
 * logs instead of failing when the setting is absent or cannot be parsed.
 */
package com.renrilin.setting;

import com.renrilin.io.exclusions.v2.ExclusionList;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;

public class ExclusionListUtil {
    private static final Logger log = LoggerFactory.getLogger(ExclusionListUtil.class);

    /**
     * Adds the patterns of an exclusion list setting to the existing patterns.
     *
     * @param settingsManager   required
     * @param setting           required
     * @param existingPatterns  required
     */
    public static void incorporateExclusionListSetting(final ISettingsManager settingsManager,
                                                       final ExclusionListSetting setting,
                                                       final IPatternList existingPatterns) {
        try {
            // A SettingsValidationException raised here is caught below and only logged, so the
            // caller's list is not extended and no exception reaches the caller.
            final ExclusionList additionalExclusions = settingsManager.getGeneralSetting(setting);
            // A null value means nothing is configured; the list is left as it is.
            if (additionalExclusions == null) {
                log.debug("{}: no additional exclusion patterns found, skipping", setting.getName());
                return;
            }

            final OsPatternList additionalPatterns = additionalExclusions.getAsOsPatternList();
            log.debug("{}: incorporating additional exclusion patterns={}", setting.getName(), additionalPatterns);
            // Patterns are appended to the caller's list in place; nothing is returned.
            existingPatterns.addPatterns(additionalPatterns);
        } catch (final SettingsValidationException e) {
            log.info("{}: unable to parse setting value", e, setting.getName());
        }
    }
}
