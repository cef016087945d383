/*
 * Records or clears the user's choice to hide the home message in authorized storage under
 * DONT_SHOW_AGAIN, the same key that HomeMessageGetApiCmd reads back.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.storage.AuthorizedStorageService;

import javax.inject.Inject;

public class HomeMessageDontShowAgainCmd extends ClientCmd<Void> {

    private final static Logger log = LoggerFactory.getLogger(HomeMessageDontShowAgainApiCmd.class, "ClientCustomization:: ");

    /**
     * Shared key: HomeMessageGetApiCmd skips a dismissible message when this property is true.
     */
    public static final String DONT_SHOW_AGAIN = "customExperience_homeMessage_dontShowAgain";

    @Inject
    private AuthorizedStorageService storage;

    private final boolean dontShowAgain;

    public HomeMessageDontShowAgainCmd(final boolean dontShowAgain) {
        this.dontShowAgain = dontShowAgain;
    }

    boolean isDontShowAgain() {
        return dontShowAgain;
    }

    @Override
    public Void exec() {
        if (isDontShowAgain()) {
            storage.setPropertyBoolean(DONT_SHOW_AGAIN, true);
            log.info("Home message should now be hidden.");
        } else {
            // Clearing removes the key instead of storing false; the reader treats a missing value
            // as false, so both lead to the message being shown.
            storage.removeProperty(DONT_SHOW_AGAIN);
            log.info("Home message is no longer hidden.");
        }
        return null;
    }
}
