package com.renrilin.login;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UpdateAuthorityAddressFromLoginCmd;
import com.renrilin.core.CommandException;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.peer.IDefaultMessenger;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Given the information specified by a user when attempting to log in, retrieve the matching
 * login configuration from the authority.
 */
@NoAuthRequired
public class LoginConfigurationFindByClientParamsCmd extends ApiClientCmd<LoginConfigurationMessages.LoginConfigurationResponse> {

    private final String serverAddress;
    private final String username;
    private final String regKey;

    @Inject private IDefaultMessenger messenger;
    @Inject private IServiceModel model;
    private IApiClientRuntime runtime;

    /**
     * @param serverAddress Cannot be null
     * @param regKey Optional, only sent when not blank
     */
    public LoginConfigurationFindByClientParamsCmd(IApiClientRuntime runtime, String serverAddress, String regKey, String username) {
        this.serverAddress = serverAddress;
        this.regKey = regKey;
        this.username = username;
        this.runtime = runtime;
    }

    @Override
    public LoginConfigurationMessages.LoginConfigurationResponse exec() throws CommandException {
        LoginConfigurationMessages.LoginConfigurationRequest.Builder builder = LoginConfigurationMessages.LoginConfigurationRequest.newBuilder();
            //Normally the serverAddress sent from the UI is used. While replacing a device or reauthorizing,
            //the previously recorded original serverAddress is used instead, if one is known.
            if(useOriginalServerAddress()) {
                builder.setServerAddress(this.model.getReplaceDeviceModel().getOriginalServerAddress());
            } else {
                //For our normal workflow, we copy over orig sa from Client
                builder.setServerAddress(this.serverAddress);
                // Recording the address here is what lets a later replacement or reauthorization
                // send the same address.
                this.model.getReplaceDeviceModel().setOriginalServerAddress(this.serverAddress);
            }

        builder.setUsername(this.username);

        // A blank reg key is left unset in the request rather than sent as an empty value.
        if (StringUtils.isNotBlank(this.regKey)) {
            builder.setRegKey(this.regKey);
        }

        // update the authority address before sending the request
        runtime.run(new UpdateAuthorityAddressFromLoginCmd(serverAddress));

        // Read only after the authority address update above has run.
        long authorityGuid = model.getSocialNetworkModel().getCPC().getGuid();
        return messenger.sendRequest(ComputerGuid.of(authorityGuid), builder.build(), LoginConfigurationMessages.LoginConfigurationResponse.class);
    }

    /**
     * A blank recorded address always yields false, even during a device replacement or
     * reauthorization.
     */
    private boolean useOriginalServerAddress() {
        if(StringUtils.isBlank(this.model.getReplaceDeviceModel().getOriginalServerAddress())) {
            return false;
        }

        if(this.model.getReplaceDeviceModel().isInProgress()) {
            return true;
        }

        if(this.model.isReauthorize()) {
            return true;
        }

        return false;
    }
}
