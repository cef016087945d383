/*
 * Handles messages from the authority server (the CPC) and from provider authorities, with one
 * overloaded receiveMessage per message type. Most handlers first call isMessageFromAuthority,
 * which compares the sender's GUID with the CPC GUID and disconnects any other sender. They then
 * update the shared model, session, UI or backup controller through the CPService passed in. The
 * handshake and slave-version replies mark the session valid, record the remote version, tell the
 * UI whether the computer is connected and wake the backup connector. The remaining handlers apply
 * config, licensing, social network, alerts, pushed restores, key type changes and USMT migration
 * files.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAgentUserHomeSetMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCCapacityResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCPushRestoreAddMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPSSsoAuthFinalizeMessage;
import com.ixlatra.common.cpc.message.PatchFile;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.model.AdjustMountInfoCmd;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.upgrade.DownloadManager;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.protos.shared.migration.SystemMigrationStructure;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.usmt.UsmtConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no state of its own beyond the CPService reference and the file helper, so every handler
 * reads and writes state through app.
 */
public class CPCReceiver {
    private static final Logger log = LoggerFactory.getLogger(CPCReceiver.class);

    private final CPService app;
    /**
     * Creates the File objects in the USMT handler; it is protected and non-final, so it can be
     * replaced.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public CPCReceiver(final CPService app) {
        this.app = app;
    }

    public void receiveMessage(final IMessage msg) {
    }


    private boolean isMessageFromAuthority(IPeerMessage msg) {
        return isMessageFromAuthority(msg.getRemotePeer());
    }

    /**
     * Returns true only when the peer's GUID equals the GUID of the CPC computer. On a mismatch it
     * also disconnects the peer. Handlers that chain this check after the provider check therefore
     * drop the connection of any sender that fails both.
     */
    private boolean isMessageFromAuthority(RemotePeer remotePeer) {
        final long remoteGuid = remotePeer.getGuid();
        final long authorityGuid = app.getCPC().getGuid();
        final boolean match = remoteGuid == authorityGuid;
        if (!match) {
            // The sender is not our authority, so close the peer.
            log.warn("Received CPC message from non-authority! Disconnect authorityGuid={}, remotePeer={}", authorityGuid, remoteGuid, remotePeer);
            remotePeer.disconnect();
        }
        return match;
    }

    /**
     * Checks whether the message came from a provider authority.
     */
    private boolean isMessageFromProviderAuthority(IPeerMessage msg) {
        // Unlike the authority check, a mismatch here has no side effect; the social model decides
        // whether the GUID belongs to a provider authority.
        final long remoteGuid = msg.getRemoteGuid();
        return app.getModel().getSocial().isProviderAuthority(remoteGuid);
    }

    /**
     * Handles the authority's reply to the version handshake: session update, authority version,
     * legacy patch download, UI connection state, then reauthorize or auto-register and a
     * connector wakeup.
     */
    public void receiveMessage(final ProtoWrapper wrapper, final HandshakeMessage.VersionAuthorityResponseMessage msg) throws Exception {

        if (!isMessageFromAuthority(RemotePeer.from(wrapper))) {
            return;
        }

        final var remoteGuid = wrapper.getRemoteGuid();
        final var remoteVersion = msg.getVersion();

        // Update session for remote server.
        final ISession session = ISession.from(wrapper);
        // Every reply from the authority marks the session valid and records its version,
        // independent of the isCpc branch below.
        session.setValid(true);
        session.setRemoteVersion(remoteVersion);

        boolean saveModel = false;
        final Computer computer = app.getComputer(remoteGuid);
        // The model's authority version is updated only when a local Computer record exists for
        // the sender and is flagged as CPC. saveModel defers the write until after patch handling,
        // so the model is saved at most once and only when the version changed.
        final boolean isCpc = computer != null && computer.isCpc();
        if (isCpc) {
            // Remember the authority's version if it changed
            final boolean versionMismatch = !Objects.equals(app.getModel().getAuthorityVersion(), remoteVersion);
            if (versionMismatch) {
                app.getModel().setAuthorityVersion(remoteVersion);
                saveModel = true;
            }
        }
        final List<PatchFile> patchesList = PatchFile.fromProtobuf(msg.getPatchesList());
        if (!patchesList.isEmpty()) {
            DownloadManager downloadManager = DependencyInjectionBridge.getDependency(DownloadManager.class);
            // Only the first offered patch is downloaded; with two patches listed, the second is
            // ignored. orElseThrow cannot fire here because the list was checked to be non-empty.
            var pf = patchesList.stream().findFirst().orElseThrow();
            String authorityAddress = app.getCPC().getFullAddress();
            downloadManager.downloadPatch(pf.getVersion(), pf.getUrl(), pf.getMd5Bytes(), authorityAddress);
            log.info("UPGRADE:: LEGACY:: Authority gave us AN upgrade. currentVersion={}, newVersion={}, msg={}",
                    CPVersion.getVersion(), pf.getVersion(), msg);
        } else {
            log.info("UPGRADE:: LEGACY:: Authority gave us NO upgrade.");
        }
        if (saveModel) {
            app.getModel().save();
        }

        // Tell the UI we are connected to CPC.
        if (app.getPeer().isConnected(wrapper.getRemoteGuid())) {
            app.connected(remoteGuid);
        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(remoteGuid);
            app.getUI().sendComputerDisconnected(remoteGuid, dcode, 0);
        }

        // When the authority demands a patch, reauthorize, auto-register and the connector wakeup
        // are all skipped; the download started above is the only follow-up.
        if (msg.getPatchRequired()) {
            return;
        }

        final boolean reauthorize = app.getModel().isReauthorize();
        final boolean autoregister = Authorizer.isAutoRegister();

        // Reauthorize takes priority: when both flags are set, only Authorizer.reauthorize runs.
        if (reauthorize) {
            log.info("REAUTHORIZE after connect to CPC...");
            Authorizer.reauthorize();
        } else if (autoregister) {
            log.info("AutoRegister after connect to CPC...");
            Authorizer.autoRegister();
        }

        app.getBackupController().wakeupConnector(false);
    }

    /**
     * Processes the reply to the slave version request. It first tells the backup controller the
     * reply arrived, then updates the session, mount info, provider network and connection state,
     * and always ends with a connector wakeup.
     */
    public void receiveMessage(final CPCSlaveVersionResponseMessage msg) {
        app.getBackupController().verifyCPCSlaveVersionMessageSent(msg.getRemoteGuid());

        final boolean authorized = msg.isAuthorized();

        // Update session for remote server.
        final ISession session = ISession.from(msg);
        // The session may be null. In that case the session fields and the PeerReadyEvent are
        // skipped, but the UI and connector steps still run.
        if (session != null) {
            session.setAuthorized(authorized);
            session.setRemoteVersion(msg.getVersion());
            session.setValid(true);
        }

        // lets see if there is any corrections to the mount info
        if (msg.getNewerMountInfo() != null) {
            final TargetComputerUsage newerMountInfo = msg.getNewerMountInfo();
            log.info("Received newer mount info from the storage node. " + newerMountInfo);
            new AdjustMountInfoCmd(app.getModel(), newerMountInfo).execute();
            app.updateSocialNetwork();
        }

        // Apply the provider social network if the message carries one
        if (msg.getProviderClusterGuid() != null && msg.getProviderSocialNetwork() != null) {
            final Long providerClusterGuid = msg.getProviderClusterGuid();
            final CPCSocialNetworkChangedMessage socialMsg = msg.getProviderSocialNetwork();
            app.updateProviderSocialNetwork(providerClusterGuid, socialMsg.getUsers(), socialMsg.getComputers(),
                    socialMsg.getTargetComputerUsages(), socialMsg.getBackupSetIdPlanUids(), socialMsg.getPlanUidDestinationIds());
        }

        // Tell the UI we are connected to CPC.
        if (authorized && app.getPeer().isConnected(msg.getRemoteGuid())) {
            app.connected(msg.getRemoteGuid());

            if (session != null) {
                // Announce that the peer is ready
                final RemotePeer rp = session.getRemotePeer();
                final PeerConnectInfo ci = app.getModel().getPeerNetwork().getPeerConnectInfo(ComputerGuid.of(msg.getRemoteGuid()));
                app.getEventBus().post(new PeerReadyEvent(rp, ci));
            }

        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
            app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0);
            // Only the NOT_AUTHORIZED code triggers an access token refresh; other disconnect
            // codes just update the UI.
            if (dcode == IComputer.DisconnectedCode.NOT_AUTHORIZED) {
                final AccessTokenService tokenService = DependencyInjectionBridge.getDependency(AccessTokenService.class);
                tokenService.refreshAccessToken();
            }
        }

        app.getBackupController().wakeupConnector(false);
    }

    public void receiveMessage(final CPCServerConfigChangedMessage msg) {
        // Server changed something in our config, let's update our model
        final SocialNetworkModel social = app.getModel().getSocial();
        final Computer cpc = social.getCPC();
        // The name is applied only when the message targets the CPC's GUID and carries a non-blank
        // name; a blank or whitespace-only name keeps the current one.
        if (cpc.getGuid() == msg.getServerGuid() && StringUtils.isNotBlank(msg.getName())) {
            cpc.setName(msg.getName());
            social.notifyObservers();
        }
    }

    public void receiveMessage(final CPCAlertListBroadcastMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        final AlertModel alertModel = app.getModel().getAlerts();
        final List<?> alerts = msg.getAlerts();
        // The list is untyped, so each item is cast to CustomAlert, and an item of another type
        // throws ClassCastException. The model is saved and observers are notified even when the
        // list is null or empty.
        if (alerts != null && alerts.size() > 0) {
            for (Object item : alerts) {
                final CustomAlert alert = (CustomAlert) item;
                alertModel.add(alert);
            }
        }
        app.getModel().save();
        alertModel.notifyObservers();
    }

    public void receiveMessage(final CPCSocialNetworkChangedMessage msg) {
        // Social network updates are dropped during a device replacement, before any sender check.
        if (app.getModel().getReplaceDeviceModel().isReplacingDevice()) {
            log.debug("Ignoring CPCSocialNetworkChangedMessage: replace device in progress");
            return;
        }

        // Verify we can trust this message.
        if (isMessageFromProviderAuthority(msg)) {
            final long clusterGuid = msg.getClusterGuid();
            if (app.getModel().isAuthorized()) {
                app.updateProviderSocialNetwork(clusterGuid, msg.getUsers(), msg.getComputers(),
                            msg.getTargetComputerUsages(), msg.getBackupSetIdPlanUids(), msg.getPlanUidDestinationIds());
            }
        } else if (isMessageFromAuthority(msg)) {
            // Optional.of throws NullPointerException if getConfig returns null.
            final Optional<ServiceConfig> optionalConfig = Optional.of(app.getConfig());
            // Authority updates also require validateSocialNetwork to pass. They are applied for
            // the current user with the message's network date and reset flag; provider updates
            // need only the authorized state.
            if (app.getModel().isAuthorized() && PeerController.validateSocialNetwork(msg, optionalConfig)) {
                app.updateSocialNetwork(app.getMyUser().getUserId(), msg.getSocialNetworkDate(),
                        msg.getUsers(), msg.getComputers(), msg.getTargetComputerUsages(),
                        msg.getBackupSetIdPlanUids(), msg.getPlanUidDestinationIds(), msg.isReset(), true);
            }
        }
        log.debug("processed CPCSocialNetworkChanged message");
    }

    public void receiveMessage(final CPCCapacityResponseMessage msg) {
        // Accepted from a provider authority or from the authority; a sender that is neither is
        // disconnected by the second check.
        if (!isMessageFromProviderAuthority(msg) && !isMessageFromAuthority(msg)) {
            return;
        }

        // Capacity results are ignored while the computer is not authorized.
        if (app.getModel().isAuthorized()) {
            app.getModel().getSocial().updateCapacityResults(msg.getCapacityResults());
            app.getModel().save();
            app.getModel().getSocial().notifyObservers();
        }
    }

    public void receiveMessage(final CPCAccountResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // The license changes only on a successful response that carries one; any other response
        // is ignored.
        if (msg.isSuccess() && msg.getLicense() != null) {
            app.changeLicense(msg.getLicense());
            app.getUI().sendComputerLicense(false);
        }

    }

    public void receiveMessage(final CPCDeauthorizeComputerMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        HistoryLogger.info("History.CPCDeauthorizeComputerMessage");
        app.deauthorize(CPErrors.Reauthorize.DEAUTHORIZED, "Authority forced a deauthorize, received a " + CPCDeauthorizeComputerMessage.class.getSimpleName());
    }

    public void receiveMessage(final CPCConfigChangedMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // The change notice does not carry the config itself. It triggers a fetch with TRUE as the
        // request context, and the reply is handled by the CPCConfigResponseMessage handler.
        final Boolean context = Boolean.TRUE;
        app.getPeer().sendCPCGetConfig(context);
    }

    public void receiveMessage(final CPCConfigResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received CPCConfigResponseMessage from authority (configDate={})", msg.getConfigDate());

        app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(), msg.getConfigDate(), "CPCReceiverConfigResponse");
    }

    public void receiveMessage(final CPCPushRestoreAddMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final PushRestoreJob pushRestoreJob = msg.getPushRestoreJob();
        log.info("PUSH:: Received Push Restore Job: " + pushRestoreJob);
        // ok stays false on every early return and on any exception. The finally block therefore
        // reports failure to the authority in all those cases, including when the job is already
        // queued.
        boolean ok = false;

        try {

            // Valid job?
            if (app.getModel().getRestoreQueue().get(pushRestoreJob.getRestoreId()) != null) {
                log.info("PUSH:: Push restore job already exists. " + pushRestoreJob);
                return;
            }
            // The job must name this computer's GUID as the accepting GUID.
            if (app.getIdentityInfo().getGuid() != pushRestoreJob.getPushRestorePacket().getAcceptingGuid()) {
                log.warn("PUSH:: Accepting GUID does not match my guid!. " + pushRestoreJob);
                return;
            }

            // Valid data key?
            final IArchiveKey dataKey = app.getBackupController().getDataKeyFromPushRestoreJob(pushRestoreJob);
            if (dataKey == null) {
                log.warn("PUSH:: Failed to extract data key!. " + pushRestoreJob);
                return;
            }

            // Queue the restore and wake up the selector
            app.getModel().getRestoreQueue().add(pushRestoreJob, false);
            app.updateSocialNetwork();
            app.getBackupController().wakeupSelector(WakeupCode.QueueRestore);

            ok = true;

        } finally {
            if (!ok) {
                // Let the authority know that we could NOT queue the restore.
                app.getPeer().sendCPCRequest(new CPCRestoreStatusMessage(false, pushRestoreJob));
            }
        }

    }

    public void receiveMessage(final CPCSecurityKeyTypeResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // The context carries the UI session id that started the request, so the response can go back to the UI.
        final Object[] context = (Object[]) msg.getContext();

        final Long uiSessionId = (Long) context[0];
        final SecurityKeyType securityKeyType = (SecurityKeyType) context[1];
        final IEncryptedArchiveKey secureDataKey = (IEncryptedArchiveKey) context[2];
        final IEncryptedArchiveKey sdkQA = (IEncryptedArchiveKey) context[3];
        final IArchiveKey customDataKey = (IArchiveKey) context[4];
        // Starts from the errors carried by the message; a failure while applying the key adds to
        // this set.
        final Set<Enum<?>> errors = msg.errorSet();
        final SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();
        try {
            if (msg.isSuccess()) {
                final ArchiveDataKeys keys = app.getRuntime().run(new ArchiveDataKeysGetApiCmd());
                // A custom data key, when present, takes precedence over the data key fetched from
                // the runtime.
                final IArchiveKey dataKey = customDataKey != null ? customDataKey : keys.getDataKey();

                // Switch the backup over to the new security key type
                app.getBackupController().setSecurityKey(securityKeyType, dataKey, secureDataKey, sdkQA);
            }
        } catch (final Throwable t) {
            log.warn(t.getMessage(), t);
            errors.add(CPErrors.Global.SYSTEM);
        } finally {

            // Nothing is sent without a UI session id; with one, the response carries every
            // collected error.
            if (uiSessionId != null) {
                for (Enum<?> e : errors) {
                    response.addError(e);
                }
                app.getUI().sendMessage(uiSessionId, response);
            }

        }

    }

    public void receiveMessage(final CPCAuthRulesResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        final AuthorizeRules rules = msg.getRules();
        log.info("Received CPCAuthRulesResponseMessage - rules=" + rules);

        // The rules are stored before the UI is told to refresh its license state, so the UI reads
        // the new rules.
        DependencyInjectionBridge.getDependency(AuthorizedService.class).setAuthRules(rules);
        // update the user interface so it knows the current license state
        app.getUI().sendComputerLicense(false);
    }

    public void receiveMessage(final CPCLoginResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        Authorizer.forceAuthorize(msg);
    }

    /**
     * Stores the organisation's USMT migration config files sent by the authority, updating both
     * the files on disk and the paths kept in the model.
     */
    public void receiveMessage(final ProtoWrapper wrapper,
                               final SystemMigrationMessages.UsmtFilesResponseMessage msg) {
        if (!isMessageFromAuthority(RemotePeer.from(wrapper))) {
            return;
        }
        if (!msg.hasError()) {
            if (msg.getResult() == SystemMigrationStructure.UsmtFileResult.FOUND_FILES) {
                // Existing files and model paths are cleared before writing. If a write fails
                // partway, only the files written in this call remain.
                MigrationUtils.deleteUsmtConfFiles();

                app.getModel().setMigrationCoreConfigFilePath(null);
                app.getModel().setMigrationCustomConfigFilesPaths(null);
                String coreConfigFile = "";
                final ArrayList<String> customConfFiles = new ArrayList<>();
                final File confDir = fileUtilityService.newFile(MigrationUtils.getConfFilesPath());

                for (final SystemMigrationStructure.StoredFile storedFile : msg.getFilesList()) {
                    final String fileTag = storedFile.getTag();
                    final String fileName = fileTag + ".xml";
                    final String fileContents = storedFile.getFileContents();
                    // The file name is the tag plus .xml, and the tag comes from the message, so
                    // the resolved path is checked against the config folder before anything is
                    // written.
                    final File file = fileUtilityService.newFile(MigrationUtils.getConfFilesPath() + "/" + fileName);
                    try {
                        // A tag containing parent-directory segments resolves outside the folder
                        // and is skipped. An IOException from resolving the path is caught below,
                        // like a write failure.
                        if (!isInsideFolder(confDir, file)) {
                            log.warn("USMT config file is outside the config folder, skipping; file={}", fileName);
                            continue;
                        }
                        FileUtils.writeStringToFile(file, fileContents);
                        // A tag equal to the CONFIG type name becomes the core config path; if
                        // several match, the last one wins. Every other tag is recorded as a
                        // custom config file.
                        if (fileTag.equals(UsmtConstants.UsmtFileType.CONFIG.name())) {
                            coreConfigFile = file.getAbsolutePath();
                        } else {
                            customConfFiles.add(file.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        // Log and carry on with the remaining files
                        log.warn("Couldn't write USMT config file to disk, IOException; file={}", fileName, e);
                    }
                }
                app.getModel().setMigrationCoreConfigFilePath(coreConfigFile);
                app.getModel().setMigrationCustomConfigFilesPaths(customConfFiles);
            } else if (msg.getResult() == SystemMigrationStructure.UsmtFileResult.NO_FILES) {
                // Looks like our org doesn't have any.  Let's clean up ours.
                log.info("Deleting migration config files, no files defined for our org");
                MigrationUtils.deleteUsmtConfFiles();

                app.getModel().setMigrationCoreConfigFilePath(null);
                app.getModel().setMigrationCustomConfigFilesPaths(null);
            }
            // The timestamp is stored whenever present, whatever the result. The model is saved
            // for every error-free message.
            if (msg.hasLatestStoredFileTimestamp()) {
                final long latestStoredFileTimestamp = msg.getLatestStoredFileTimestamp();
                app.getModel().setMigrationLatestStoredFileTimestamp(latestStoredFileTimestamp);
            }
            app.getModel().save();
            log.debug("Saving local copy of UsmtFilesResponseMessage from authority");
        } else {
            log.info("Received UsmtFilesResponseMessage from authority with error; error={}", msg.getError());
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. Appending the
     * separator stops sibling folders from matching: for folder /data/conf, /data/conf/a.xml
     * passes but /data/conf2/a.xml fails.
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        final String folderPath = folder.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Passes the SSO authentication result on to the UI.
     */
    public void receiveMessage(final CPSSsoAuthFinalizeMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        app.getUI().sendSsoAuthFinalize(msg.getAuthToken(), msg.getUsername(), msg.getFirstName(), msg.getLastName());
    }

    public void receiveMessage(final CPCAgentUserHomeSetMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }
        final IServiceConfig serviceConfig = DependencyInjectionBridge.getDependency(IServiceConfig.class);
        log.info("Received Change User Home Command from Authority (msg): {}", msg.toString());

        final ServiceConfig config = serviceConfig.getConfig();
        final String currentUserHome = config.getUserHome().getValue();
        final String newUserHome = msg.getUserHomePath();
        log.info("Changing user home from {} to {}", currentUserHome, newUserHome);

        // The new path, the current path and true are handed to the config, which is then saved
        // through the service config.
        config.applyUserHomeChange(newUserHome, currentUserHome, true);
        serviceConfig.saveConfig();
    }
}
