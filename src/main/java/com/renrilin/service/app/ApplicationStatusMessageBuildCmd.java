/*
 * Builds the status message the client reports about itself, without requiring authorization. exec
 * gathers identity, version, locale, host, user and OS fields from the injected model, config and
 * identity. Only when the model reports authorized does it run a nested command through the client
 * runtime, which adds user names, blocked state, data-key existence and feature lists to the same
 * message object before it is returned. The mac root volume name comes from the constructor value
 * unless that value is blank, in which case it comes from RootPaths.
 */
package com.renrilin.service.app;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.renrilin.core.CommandException;
import com.renrilin.featuretoggle.FeatureToggles;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.os.RootPaths;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetCmd;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@NoAuthRequired
public class ApplicationStatusMessageBuildCmd extends ApiClientCmd<ApplicationStatusMessage> {
    @Inject
    private IClientRuntime runtime;
    @Inject
    private IdentityInfo identity;
    @Inject
    private IServiceModel model;
    @Inject
    private IServiceConfig conf;

    /**
     * Null from the default constructor, so getMacRootVolumeName falls through to RootPaths; only
     * the test constructor can set it.
     */
    private final String macRootVolumeName;

    public ApplicationStatusMessageBuildCmd() {
        macRootVolumeName = null;
    }

    /**
     * This constructor provides the ability for tests to override the mac root volume name.
     *
     * @param macRootVolumeName the macRootVolumeName to use or null to use {@link RootPaths#getMacRootVolumeName()}
     */
    @VisibleForTesting
    public ApplicationStatusMessageBuildCmd(final String macRootVolumeName) {
        this.macRootVolumeName = macRootVolumeName;
    }

    @Override
    public ApplicationStatusMessage exec() throws CommandException {
        final User myUser = model.getSocialNetworkModel().getMyUser();
        // From here on the local conf is the ServiceConfig, shadowing the injected IServiceConfig
        // field.
        final ServiceConfig conf = this.conf.getConfig();
        final boolean authorized = model.isAuthorized();

        String username = myUser.getUsername();
        if (StringUtils.isBlank(username)) {
            username = myUser.getUsername();
        }

        final ApplicationStatusMessage msg = new ApplicationStatusMessage();
        msg.setGuid(identity.getGuid());
        msg.setProductVersion(CPVersion.getProductVersion());
        msg.setBuildNumber(CPVersion.getBuildNumber());
        msg.setLocale(conf.serviceUI.getLocale());
        msg.setAuthorized(authorized);
        msg.setOsHostname(model.getSocialNetworkModel().getMyComputer().getOsHostname());
        msg.setUsername(username);
        msg.setOs(SystemProperties.getOs());
        msg.setMacRootVolumeName(getMacRootVolumeName());

        // msg is returned only after runtime.run comes back, so an authorized caller gets the
        // extra fields filled in, while an unauthorized one gets only the basic fields.
        if (authorized) {
            runtime.run(new ApplicationStatusMessageAuthorizedBuildCmd(msg, myUser));
        }
        return msg;
    }

    public String getMacRootVolumeName() {
        // isBlank treats null, empty and whitespace alike, so a test value of " " also falls back
        // to RootPaths.
        if (StringUtils.isBlank(macRootVolumeName)) {
            return RootPaths.getMacRootVolumeName();
        } else {
            return macRootVolumeName;
        }
    }

    /**
     * Private and static; it holds the message and user it fills in and gets its own injected
     * runtime and licensed feature service.
     */
    private static class ApplicationStatusMessageAuthorizedBuildCmd extends ClientCmd<Void> {
        @Inject
        private LicensedFeatureService licensedFeatures;
        @Inject
        private IClientRuntime runtime;

        private final ApplicationStatusMessage msg;
        private final User myUser;

        /**
         * @param msg    The message to fill in
         * @param myUser The current user of the system
         */
        public ApplicationStatusMessageAuthorizedBuildCmd(final ApplicationStatusMessage msg, final User myUser) {
            this.msg = msg;
            this.myUser = myUser;
        }

        @Override
        public Void exec() throws CommandException {
            // The data keys are fetched first through the runtime, and only whether a data key
            // exists is copied into the message.
            final ArchiveDataKeys keys = runtime.run(new ArchiveDataKeysGetCmd());
            msg.setFirstName(myUser.getFirstName());
            msg.setLastName(myUser.getLastName());
            msg.setBlocked(myUser.isBlocked());
            msg.setDataKeyExists(keys.dataKeyExists());
            msg.setDisabledFeatures(FeatureToggles.getDisabledFeatures());
            msg.setLicensedFeatures(licensedFeatures.getLicensedFeatures());
            return null;
        }
    }
}
