/*
 * Wraps an optional customization template as a UI event message: the constructor turns a present
 * template into an ExtendedCustomizationResponse and an absent one into an empty response. The
 * held response is therefore set in every constructed message, and equality and hashing rest on it
 * alone.
 */
package com.renrilin.service.clientcustomization;

import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.renrilin.service.clientcustomization.rest.ExtendedCustomizationResponse;

import java.util.Optional;

public class ClientCustomizationUpdatedMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = -2121033691273293254L;
    private ExtendedCustomizationResponse templateResponse;

    /**
     * An empty Optional still yields a message, carrying a response built by the no-argument
     * constructor rather than null.
     */
    ClientCustomizationUpdatedMessage(Optional<CustomizationTemplate> template) {
        this.templateResponse = template.map(ExtendedCustomizationResponse::new).orElseGet(ExtendedCustomizationResponse::new);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    ExtendedCustomizationResponse getTemplateResponse() {
        return templateResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientCustomizationUpdatedMessage that = (ClientCustomizationUpdatedMessage) o;
        return templateResponse.equals(that.templateResponse);
    }

    @Override
    public int hashCode() {
        return templateResponse.hashCode();
    }
}
