/*
 * Persists one customization template as separate flat properties in UniversalStorageService and
 * rebuilds it from them. Writing always clears every key first, then stores only the non-blank
 * fields. A marker property records that data exists, and reading returns a template only when
 * that marker is present. A template with no non-blank fields therefore leaves storage empty, and
 * later reads return empty.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.service.storage.UniversalStorageService;
import com.google.inject.Inject;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class CustomizationRepository {

    @Inject
    private UniversalStorageService universalStorageService;

    /**
     * Property keys, one per stored field; the same strings are declared again in
     * CustomizationStorageProps.
     */
    static final String USERNAME_LABEL_PROP = "customization_usernameLabel";
    static final String PASSWORD_LABEL_PROP = "customization_passwordLabel";

    static final String HEADER_IMG_PROP = "customization_headerImage";

    static final String ABOUT_SCREEN_IMG_PROP = "customization_aboutScreenImage";

    static final String HOME_MSG_URL_PROP = "customization_homeMessageUrl";
    static final String HOME_MSG_DISMISS_PROP = "customization_homeMessageDismissible";

    static final String TEMPLATE_VERSION_PROP = "customization_templateVersionId";

    static final String DATA_AVAILABLE_PROP = "customization_isDataAvailable";
    static final String LICENSED_PROP = "customization_isLicensed";

    public Optional<CustomizationTemplate> get() {
        // Only the marker key's presence is checked, not its value, so a stored false would still
        // count as data available. Fields whose keys are missing keep the values a new
        // CustomizationTemplate starts with.
        if (universalStorageService.getPropertyBoolean(DATA_AVAILABLE_PROP).isPresent()) {
            final CustomizationTemplate template = new CustomizationTemplate();
            universalStorageService.getPropertyLong(TEMPLATE_VERSION_PROP).ifPresent(template::setVersion);
            universalStorageService.getPropertyString(USERNAME_LABEL_PROP).ifPresent(template::setUsernameLabel);
            universalStorageService.getPropertyString(PASSWORD_LABEL_PROP).ifPresent(template::setPasswordLabel);
            universalStorageService.getPropertyString(HEADER_IMG_PROP).ifPresent(template::setBase64HeaderImage);
            universalStorageService.getPropertyString(ABOUT_SCREEN_IMG_PROP).ifPresent(template::setBase64AboutScreenImage);
            universalStorageService.getPropertyString(HOME_MSG_URL_PROP).ifPresent(template::setHomeMessage);
            universalStorageService.getPropertyBoolean(HOME_MSG_DISMISS_PROP).ifPresent(template::setHomeMessageDismissible);
            universalStorageService.getPropertyBoolean(LICENSED_PROP).ifPresent(template::setLicensed);
            return Optional.of(template);
        }
        return Optional.empty();
    }

    public void set(CustomizationTemplate template) {
        // Counts the content fields actually written; whether version, license state and the
        // marker get stored depends on it.
        int count = 0;
        // Clearing first means a field that is blank in the new template does not keep the
        // previous template's value.
        remove();

        if (StringUtils.isNotBlank(template.getUsernameLabel())) {
            universalStorageService.setPropertyString(USERNAME_LABEL_PROP, template.getUsernameLabel());
            count++;
        }
        if (StringUtils.isNotBlank(template.getPasswordLabel())) {
            universalStorageService.setPropertyString(PASSWORD_LABEL_PROP, template.getPasswordLabel());
            count++;
        }
        if (StringUtils.isNotBlank(template.getBase64HeaderImage())) {
            universalStorageService.setPropertyString(HEADER_IMG_PROP, template.getBase64HeaderImage());
            count++;
        }
        if (StringUtils.isNotBlank(template.getBase64AboutScreenImage())) {
            universalStorageService.setPropertyString(ABOUT_SCREEN_IMG_PROP, template.getBase64AboutScreenImage());
            count++;
        }
        if (StringUtils.isNotBlank(template.getHomeMessage())) {
            universalStorageService.setPropertyString(HOME_MSG_URL_PROP, template.getHomeMessage());
            // The dismissible flag is stored only together with a non-blank home message, so get()
            // restores it only when a message exists.
            universalStorageService.setPropertyBoolean(HOME_MSG_DISMISS_PROP, template.isHomeMessageDismissible());
            count++;
        }
        // Example: a template whose five text fields are all blank gives count 0, so only the
        // earlier remove() takes effect. get() then returns empty, even though the template
        // carried a version and license state.
        if (count > 0) {
            universalStorageService.setPropertyLong(TEMPLATE_VERSION_PROP, template.getVersion());
            universalStorageService.setPropertyBoolean(LICENSED_PROP, template.isLicensed());
            universalStorageService.setPropertyBoolean(DATA_AVAILABLE_PROP, true);
        }
    }

    /**
     * Removes all nine keys, the marker included, so get() reports no data afterwards regardless
     * of which fields were stored.
     */
    public void remove() {
        universalStorageService.removeProperty(USERNAME_LABEL_PROP);
        universalStorageService.removeProperty(PASSWORD_LABEL_PROP);
        universalStorageService.removeProperty(HEADER_IMG_PROP);
        universalStorageService.removeProperty(ABOUT_SCREEN_IMG_PROP);
        universalStorageService.removeProperty(HOME_MSG_URL_PROP);
        universalStorageService.removeProperty(HOME_MSG_DISMISS_PROP);
        universalStorageService.removeProperty(LICENSED_PROP);
        universalStorageService.removeProperty(DATA_AVAILABLE_PROP);
        universalStorageService.removeProperty(TEMPLATE_VERSION_PROP);
    }
}
