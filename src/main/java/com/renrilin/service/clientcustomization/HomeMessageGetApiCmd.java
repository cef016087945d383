/*
 * Builds the home message HTML for the client from the post-login customization template. It
 * returns empty when there is no template or no message, and throws when the message's HTML fails
 * the sanitizer's links-and-formatting policy. Valid text is wrapped in a fixed, styled html
 * document. A message marked dismissible is suppressed when the dont-show-again flag written by
 * HomeMessageDontShowAgainCmd is stored as true.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.renrilin.utils.HTMLSanitizer;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Get home message.
 */
class HomeMessageGetApiCmd extends ApiClientCmd<Optional<String>> {

    private final static Logger log = LoggerFactory.getLogger(HomeMessageGetApiCmd.class, "ClientCustomization:: ");
    /**
     * A single sanitizer is shared by all instances of the command.
     */
    private final static HTMLSanitizer htmlSanitizer = new HTMLSanitizer();

    private static final String PREPENDED_CONTENT = "<html><head><body style=\"font-family:Proxima Nova; font-weight: 100;\">";
    private static final String APPENDED_CONTENT = "</body></html>";

    private CustomizationAuthorizedService customizationService;

    @Inject
    private AuthorizedStorageService storage;

    @Inject
    void setCustomizationAuthorizedService(final CustomizationAuthorizedService customizationAuthorizedService) {
        this.customizationService = customizationAuthorizedService;
    }

    HomeMessageGetApiCmd() {
    }

    /**
     * Lets same-package code supply storage directly; customizationService must still be set
     * through the injected setter before exec runs.
     */
    HomeMessageGetApiCmd(AuthorizedStorageService storage) {
        this.storage = storage;
    }

    @Override
    public Optional<String> exec() {

        final Optional<CustomizationTemplate> customizationTemplate = customizationService.getPostLoginCustomizations();
        // Gets home message html from the post-login customization template
        String homeMessageText = customizationTemplate.isPresent() ? customizationTemplate.get().getHomeMessage() : "";
        if (StringUtils.isBlank(homeMessageText)) {
            log.debug("No custom home message exists in the assigned client customization template. Template = {}", customizationTemplate.isPresent() ? customizationTemplate.get().toString() : "NO_TEMPLATE_EXISTS");
            return Optional.empty();
        }

        // Invalid HTML fails the call with an exception instead of returning empty, so callers see
        // an error rather than no message.
        if (!htmlSanitizer.matchesLinksAndFormattingPolicy(homeMessageText)) {
            throw new DebugRuntimeException("Invalid html in custom home message, tags or attributes detected. The only supported tags are header, paragraph, anchor, bold, italic, strikethrough, or line break tags. The only supported attribute is href.");
        }

        // Wrap the message in a styled html document.
        homeMessageText = String.format("%s%s%s", PREPENDED_CONTENT, homeMessageText, APPENDED_CONTENT);

        // Boolean.TRUE.equals makes a null flag count as not dismissible. A message that is not
        // dismissible is returned regardless of the stored preference.
        final boolean homeMessageDismissible = customizationTemplate.isPresent() ? Boolean.TRUE.equals(customizationTemplate.get().isHomeMessageDismissible()) : false;
        if (!homeMessageDismissible) {
            log.debug("Return home message, It is not possible to dismiss the home message. isHomeMessageDismissible = false.");
            return Optional.of(homeMessageText);
        }

        final Optional<Boolean> dontShowAgain = storage.getPropertyBoolean(HomeMessageDontShowAgainCmd.DONT_SHOW_AGAIN);
        // Only a stored true suppresses the message; an absent property counts as false.
        if (dontShowAgain.orElse(false)) {
            log.debug("SKIP returning home message, don't show again.");
            return Optional.empty();
        }
        return Optional.of(homeMessageText);
    }
}
