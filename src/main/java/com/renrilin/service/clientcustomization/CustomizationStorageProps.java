/*
 * Holds the customization property key names as string constants; the abstract class declares no
 * methods or instance state.
 */
package com.renrilin.service.clientcustomization;

public abstract class CustomizationStorageProps {
    static final String USERNAME_LABEL_PROP = "customization_usernameLabel";
    static final String PASSWORD_LABEL_PROP = "customization_passwordLabel";

    static final String HEADER_IMG_PROP = "customization_headerImage";

    static final String ABOUT_SCREEN_IMG_PROP = "customization_aboutScreenImage";

    static final String HOME_MSG_URL_PROP = "customization_homeMessageUrl";
    static final String HOME_MSG_DISMISS_PROP = "customization_homeMessageDismissible";

    static final String TEMPLATE_VERSION_PROP = "customization_templateVersionId";

    static final String DATA_AVAILABLE_PROP = "customization_isDataAvailable";
    static final String LICENSED_PROP = "customization_isLicensed";

    /**
     * This key is the one name here that CustomizationRepository does not also declare.
     */
    static final String PRE_LOGIN_PROP = "customization_isPreLogin";

}
