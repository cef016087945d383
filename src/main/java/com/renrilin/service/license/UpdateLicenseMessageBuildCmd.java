/*
 * Builds the UpdateLicenseMessage that reports license and account state to the UI. The outer
 * command fills in what it can read without authorization: the authentication flag, the username,
 * any reauthorize error and an empty licensed-feature set. Only when the model reports authorized
 * does it run the nested command through the runtime. The nested command gets the same message
 * object, so its setters overwrite and extend the instance the outer command returns.
 */
package com.renrilin.service.license;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.core.CommandException;
import com.renrilin.licensedfeature.LicensedFeatureAllowance;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetCmd;
import com.renrilin.service.storage.AuthorizedService;
import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

@NoAuthRequired
public class UpdateLicenseMessageBuildCmd extends ApiClientCmd<UpdateLicenseMessage> {

    @Inject
    private IClientRuntime runtime;
    @Inject
    private IServiceModel model;
    @Inject
    private IdentityInfo identityInfo;

    /**
     * The outer command never reads this itself; it is handed to the nested command, which copies
     * it onto the message.
     */
    private final boolean updateConfigPassword;

    public UpdateLicenseMessageBuildCmd(final boolean updateConfigPassword) {
        this.updateConfigPassword = updateConfigPassword;
    }

    @Override
    public UpdateLicenseMessage exec() throws CommandException {
        final UpdateLicenseMessage msg = new UpdateLicenseMessage();
        msg.setAuthenticated(this.model.isAuthenticated());
        msg.setUsername(this.model.getSocialNetworkModel().getMyUser().getUsername());

        // report if we could not reauthorize since we need to send that to the UI
        final Enum<?> reauthorizeError = this.model.getAppState().getReauthorizeError();
        if (reauthorizeError != null) {
            msg.setReauthorizeError(reauthorizeError);
        }

        // Set before the authorization check so that an unauthorized message still carries an
        // empty feature set; for an authorized one the nested command replaces it with the
        // service's features.
        final ImmutableSet<LicensedFeatureAllowance> emptySet = ImmutableSet.of();
        msg.setLicensedFeatures(emptySet);

        if (this.model.isAuthorized()) {
            // The message is passed by reference, and the nested command writes into it rather
            // than returning a value, since its result type is Void.
            this.runtime.run(new UpdateLicenseMessageAuthorizedBuildCmd(msg, this.updateConfigPassword));
        }

        return msg;
    }

    private static class UpdateLicenseMessageAuthorizedBuildCmd extends ClientCmd<Void> {

        @Inject
        private IServiceModel model;
        @Inject
        private IdentityInfo identityInfo;
        @Inject
        private LicensedFeatureService licensedFeatures;
        @Inject
        private AuthorizedService authorizedService;
        @Inject
        private IClientRuntime runtime;

        private final boolean updateConfigPassword;
        private final UpdateLicenseMessage msg;

        public UpdateLicenseMessageAuthorizedBuildCmd(final UpdateLicenseMessage msg, final boolean updateConfigPassword) {
            this.msg = msg;
            this.updateConfigPassword = updateConfigPassword;
        }

        @Override
        public Void exec() throws CommandException {
            this.setBlocked();
            this.setKeys();
            this.msg.setSecureDataKeyUpdateRequired(this.model.isSecureDataKeyUpdateRequired());
            this.msg.setLicense(this.model.getLicense());
            this.msg.setUpdateConfigPassword(this.updateConfigPassword);
            this.msg.setAuthorizeRules(this.authorizedService.getAuthRules());
            this.msg.setLicensedFeatures(this.licensedFeatures.getLicensedFeatures());
            return null;
        }

        private void setBlocked() {
            // The computer is looked up by this machine's GUID from the identity info.
            final Computer myComputer = this.model.getSocialNetworkModel().getComputer(this.identityInfo.getGuid());
            final User myUser = this.model.getSocialNetworkModel().getMyUser();
            // blocked if either this computer or its user is blocked
            final boolean blocked = this.model.isAuthorized() && (myComputer.isBlocked() || myUser.isBlocked());
            this.msg.setBlocked(blocked);
        }

        private void setKeys() {
            final ArchiveDataKeys keys = this.runtime.run(new ArchiveDataKeysGetCmd());
            // the data key is only passed on for a custom key
            final boolean isCustomKey = SecurityKeyType.CustomKey == keys.getSecurityKeyType();
            // For example, any key type other than CustomKey sends null here, while the type, the
            // existence flag and the QA key are sent for every type.
            final IArchiveKey customDataKey = isCustomKey ? keys.getDataKey() : null;
            final boolean secureDataKeyBad = this.model.isSecureDataKeyBad();
            final IEncryptedArchiveKey secureDataKeyQA = keys.getSecureDataKeyQA();
            // The third argument inverts the model's bad flag, so a bad secure data key arrives as
            // false and a sound one as true.
            this.msg.setSecurityKey(keys.getSecurityKeyType(), keys.dataKeyExists(), !secureDataKeyBad,
                secureDataKeyQA, customDataKey);
        }
    }
}
