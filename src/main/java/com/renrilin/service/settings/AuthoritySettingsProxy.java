/*
 * Fetches the full settings set from the authority by reading the stored org and device
 * last-update dates, wrapping them in a get-all request and returning the messenger's typed reply.
 */
package com.renrilin.service.settings;

import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.service.peer.AuthorityMessenger;

import java.util.Date;

public class AuthoritySettingsProxy {

    private final AuthorityMessenger messenger;
    private final MessageFactory messageFactory;
    private final SettingsStorage settingsStorage;

    public AuthoritySettingsProxy(AuthorityMessenger messenger, MessageFactory messageFactory, SettingsStorage settingsStorage) {
        this.messenger = messenger;
        this.messageFactory = messageFactory;
        this.settingsStorage = settingsStorage;
    }

    /**
     * SettingsManager.retrieveSettingsFromAuthority is the caller and treats a null reply as
     * settings being unavailable.
     */
    SettingsMessages.SettingsGetAllResponse requestSettings() {
        // Either date may be null, in which case MessageFactory leaves that field out of the
        // request.
        Date orgScopeGroupTs = settingsStorage.getOrgLastUpdateDate();
        Date deviceScopeGroupTs = settingsStorage.getDeviceLastUpdateDate();

        SettingsMessages.SettingsGetAllRequest request = messageFactory.buildSettingsGetAllRequest(orgScopeGroupTs, deviceScopeGroupTs);
        return messenger.sendRequest(request, SettingsMessages.SettingsGetAllResponse.class);
    }
}
