/*
 * Applies a new view of the social network (users, computers, target usages and the
 * backup-set/plan mappings) to the local service model, the config, the backup controller and the
 * friend alerts. The two public updateSocialNetwork overloads and updateProviderSocialNetwork all
 * end in updateSocialNetworkImpl. The provider path first refreshes one provider model and then
 * replays the cached social model. The model-changing part of updateSocialNetworkImpl runs inside
 * the scope returned by socialNetworkService.startUpdater(). Config pruning, manifest-path resets,
 * alert updates and reauthorization run after that scope closes, using flags set inside it, and
 * they run even when an exception was caught. mergeOrSplitAuthority rewires peers and backup
 * clients when our own authority or a provider authority changes GUID.
 */
package com.ixlatra.service;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.AddPushRestoreComputersCmd;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.MergeProviderCmd;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ProviderSocialNetworkModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.model.UsingNewStorageNodesCmd;
import com.ixlatra.service.model.VerifyMountInfoCmd;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.backup.IBackupClient;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.service.socialnetwork.SocialNetworkService;
import com.renrilin.utils.LangUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class SocialNetworkUpdater {
    private static final Logger log = LoggerFactory.getLogger(SocialNetworkUpdater.class);
    /**
     * Common prefix on every log line that reports backup-set-to-plan or plan-to-destination
     * mappings, so those lines share one marker.
     */
    private static final String BACKUP_SET_MAPPING = "BackupSetMapping:: ";

    private final ServiceModel model;
    private final Computer cpc;
    private final BackupController backup;
    private final PeerController peer;
    private final ServiceConfig config;
    private final User user;
    /**
     * Callbacks from the owner: saveConfigFn persists config, resetMigrationConfigFn runs when the
     * org id changes during an update, and sendComputerLicenseFn runs after social observers are
     * notified.
     */
    private final Runnable saveConfigFn;
    private final Runnable resetMigrationConfigFn;
    private final Runnable sendComputerLicenseFn;
    private final SocialNetworkService socialNetworkService;

    /**
     * Every argument must be non-null, or construction fails with NullPointerException. The
     * SocialNetworkService is not passed in but fetched from DependencyInjectionBridge.
     */
    public SocialNetworkUpdater(
                                ServiceModel model,
                                Computer cpc,
                                BackupController backup,
                                PeerController peer,
                                ServiceConfig config,
                                User user,
                                Runnable saveConfigFn,
                                Runnable resetMigrationConfigFn,
                                Runnable sendComputerLicenseFn) {
        this.model = Objects.requireNonNull(model);
        this.cpc = Objects.requireNonNull(cpc);
        this.backup = Objects.requireNonNull(backup);
        this.peer = Objects.requireNonNull(peer);
        this.config = Objects.requireNonNull(config);
        this.user = Objects.requireNonNull(user);
        this.saveConfigFn = Objects.requireNonNull(saveConfigFn);
        this.resetMigrationConfigFn = Objects.requireNonNull(resetMigrationConfigFn);
        this.sendComputerLicenseFn = Objects.requireNonNull(sendComputerLicenseFn);
        this.socialNetworkService = DependencyInjectionBridge.getDependency(SocialNetworkService.class);
    }

    /**
     * Writes two info lines per update; the second carries the BACKUP_SET_MAPPING prefix and the
     * two mapping maps.
     */
    private void logSocialNetworkUpdate(
            String label,
            Collection<User> users,
            Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages,
            Map<Long, Long> backupSetIdPlanUids,
            Map<Long, Set<Long>> planUidDestinationIds) {
        log.info("{}, users={}, computers={}, targetComputerUsages={}", label, users, computers, targetComputerUsages);
        log.info("{} {}, backupSetIdPlanUids={}, planUidDesinationIds={}", BACKUP_SET_MAPPING, label, backupSetIdPlanUids, planUidDestinationIds);
    }

    /**
     * Updates one provider's model and then calls the no-argument updateSocialNetwork(), so the
     * provider data is merged into our social model through the cached path.
     */
    public void updateProviderSocialNetwork(
            long providerClusterGuid,
            Collection<User> users,
            Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages,
            Map<Long, Long> backupSetIdPlanUids,
            Map<Long, Set<Long>> planUidDestinationIds) {
        logSocialNetworkUpdate(String.format("updateSource=provider, providerClusterGuid=%d", providerClusterGuid),
                users,
                computers,
                targetComputerUsages,
                backupSetIdPlanUids,
                planUidDestinationIds);
        // Keep the ProviderSocialNetworkModel up to date
        ProviderSocialNetworkModel providerModel = model.getProviderSocial(providerClusterGuid);
        // Runs against the provider model's social before updateProviderSocialNetwork overwrites
        // it, so the check sees the previous provider state next to the incoming target usages.
        new VerifyMountInfoCmd(peer, providerModel.getProviderSocial(), targetComputerUsages, providerClusterGuid).execute();
        providerModel.updateProviderSocialNetwork(users, computers, targetComputerUsages, backupSetIdPlanUids, planUidDestinationIds);
        updateSocialNetwork();
    }

    /**
     * Replays the current cached social model through the shared update with source "cached", no
     * social network date, and both reset and notifySocial set to true.
     */
    public void updateSocialNetwork() {
        final SocialNetworkModel social = model.getSocial();
        updateSocialNetworkImpl("cached",
                user.getUserId(),
                null,
                social.getUsers(),
                social.getComputers(),
                social.getTargetComputerUsages(),
                social.getBackupSetIdPlanUids(),
                social.getPlanUidTargetComputerGuids(),
                true,
                true);
    }

    /**
     * Entry point for data received from the authority; the caller chooses whether to reset alerts
     * and whether to notify social observers.
     */
    public void updateSocialNetwork(
            int myUserId,
            Long socialNetworkDate,
            Collection<User> users,
            Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages,
            Map<Long, Long> backupSetIdPlanUids,
            Map<Long, Set<Long>> planUidDestinationIds,
            boolean reset,
            boolean notifySocial) {
        updateSocialNetworkImpl("authority",
                myUserId,
                socialNetworkDate,
                users,
                computers,
                targetComputerUsages,
                backupSetIdPlanUids,
                planUidDestinationIds,
                reset,
                notifySocial);
    }

    private void updateSocialNetworkImpl(
                                         String updateSource,
                                         int myUserId,
                                         Long socialNetworkDate,
                                         Collection<User> users,
                                         Collection<Computer> computers,
                                         Collection<TargetComputerUsage> targetComputerUsages,
                                         Map<Long, Long> backupSetIdPlanUids,
                                         Map<Long, Set<Long>> planUidDestinationIds,
                                         boolean reset,
                                         boolean notifySocial) {
        // These flags and the invited-friends snapshot are filled inside the try block and acted
        // on after it, so work already done before an exception is still followed up.
        boolean notifyRestore = false;
        boolean alertsChanged = false;
        boolean configChanged = false;
        // getAlerts may give null; every alert change goes through map(...).orElse(false), so with
        // no alert model nothing is changed or recorded.
        Optional<AlertModel> alerts = Optional.empty();
        final Set<Integer> invitedFriendsByUserId = new HashSet<>();
        boolean reauthorize = false;

        // The updater scope is closed when the main block ends. Any exception from the block or
        // from close is logged and swallowed, and the method continues with the cleanup below.
        try (final AutoCloseable ignored = socialNetworkService.startUpdater()) {
            logSocialNetworkUpdate("updateSource=" + updateSource, users, computers, targetComputerUsages, backupSetIdPlanUids, planUidDestinationIds);
            alerts = Optional.ofNullable(model.getAlerts());

            final Computer cpc = this.cpc;

            // Trust and update address from authority
            for (final Computer c : computers) {
                if(!c.isCpc())
                    continue;

                // A different GUID for the incoming CPC means our authority changed, so it is
                // handled as our own authority (myAuthority=true).
                if(cpc.getGuid() != c.getGuid()) {
                    mergeOrSplitAuthority(cpc, c, true);
                }

                final String existingPrimaryAddress = cpc.getFullAddress();
                final String existingSecondaryAddress = cpc.getPublicAddress();

                // A null result means the incoming primary address is unusable. The else branch
                // then keeps the current addresses.
                final Location primaryAddress = Location.getValidLocation(c.getFullAddress());
                if (primaryAddress != null) {
                    final Location secondaryAddress = Location.getValidLocation(c.getPublicAddress());
                    log.info("Using authority provided addresses. primaryAddress=" + primaryAddress
                            + (secondaryAddress != null ? (", secondaryAddress=" + secondaryAddress) : ""));

                    // Config is rewritten only if the primary or the secondary differs. An invalid
                    // incoming secondary compares as null, so an existing secondary of "x" with an
                    // invalid new one still triggers a rewrite that clears it.
                    if (!Objects.equals(existingPrimaryAddress, primaryAddress.getFullAddress())
                            || !Objects.equals(existingSecondaryAddress, (secondaryAddress != null ? secondaryAddress.getFullAddress() : null))) {
                        log.info("Setting authority addresses from server in config. primaryAddress=" + primaryAddress +
                                ", secondaryAddress=" + secondaryAddress +
                                ", existingPrimaryAddress=" + existingPrimaryAddress +
                                ", existingSecondaryAddress=" + existingSecondaryAddress
                                );
                        final AuthorityLocation auth = config.servicePeer.authority.getValue();
                        auth.setAddress(primaryAddress.getFullAddress());
                        auth.setSecondaryAddress((secondaryAddress != null ? secondaryAddress.getFullAddress() : null));
                        // The stored transport key is replaced only when the incoming computer
                        // carries one; otherwise the old key stays.
                        if(c.getTransportPublicKey() != null) {
                            auth.setTransportPublicKey(c.getTransportPublicKey());
                        }
                        config.servicePeer.authority.setValue(auth);
                        // Saved at once here. configChanged also triggers the save at the end of
                        // the method, so this path saves twice.
                        saveConfigFn.run();
                        configChanged = true;

                        log.debug("Got new authority address from authority, adding to authority fallbacks list; primaryAddress={}, secondaryAddress={}",
                                primaryAddress, secondaryAddress);
                        // The new authority address is also added to the fallback list, and the
                        // model is saved.
                        model.getFallbacks().addFallback(primaryAddress.getFullAddress(), (secondaryAddress != null ? secondaryAddress.getFullAddress() : null));
                        model.save();
                    }
                } else {
                    log.info("Retaining original authority addresses! newPrimaryAddress=" + c.getFullAddress()
                            + ", newSecondaryAddress=" + c.getPublicAddress()
                            + ", existingPrimaryAddress: " + existingPrimaryAddress
                            + ", existingSecondaryAddress: " + existingSecondaryAddress);
                    // don't replace existing address if new address won't work
                    c.setAddress(existingPrimaryAddress);
                    c.setPublicAddress(existingSecondaryAddress);
                }

                break; //we have found the cpc, stop looking.
            }

            // Receives the full incoming computer list before the social model is updated.
            backup.swapBackupComputers(computers);//Note that we do not need to swap source computers as they are taken care of below.

            //Clear list of alerted friendships.
            if (reset) {
                alertsChanged |= alerts.map(a -> a.removeType(FriendSpaceRequestAlert.class)).orElse(false);
                alertsChanged |= alerts.map(a -> a.removeType(FriendInviteRequestAlert.class)).orElse(false);
            }
            //Save invited friends to later determine if they have been accepted for an alert.
            for (final User u : model.getSocial().getUsers()) {
                if (u.getUserId() == myUserId) {
                    continue;
                }
                if (u.isInvited()) {
                    invitedFriendsByUserId.add(u.getUserId());
                }
            }

            // Mount info is checked against the social model while it still holds the previous
            // state.
            new VerifyMountInfoCmd(peer, model.getSocial(), targetComputerUsages).execute();
            // Provider models are added or removed before the update, so mergeProviders works on
            // the provider set implied by the incoming computers.
            addRemoveProviderModels(computers);

            // Runs before the social update. Its result is kept and acted on only at the very end,
            // after config and alerts.
            reauthorize = new UsingNewStorageNodesCmd(model.getSocial(), computers).execute();

            // The org id read before the update is compared with the one read after it; a change
            // resets the migration config.
            final int oldOrgId = user.getOrgId();
            model.getSocial().update(users, computers, targetComputerUsages, reset);
            if (socialNetworkDate != null) {
                log.info("Setting social network date. socialNetworkDate=" + socialNetworkDate);
                model.getSocial().setSocialNetworkDate(socialNetworkDate);
            }
            // The mapping maps are set from the arguments after update(), whatever reset was.
            model.getSocial().setBackupSetIdPlanUids(backupSetIdPlanUids);
            model.getSocial().setPlanUidTargetComputerGuids(planUidDestinationIds);
            log.info("{} updated backupSetIdPlanUids={}", BACKUP_SET_MAPPING, backupSetIdPlanUids);
            log.info("{} updated planUidDestinationIds={}", BACKUP_SET_MAPPING, planUidDestinationIds);

            final int orgId = user.getOrgId();
            if (orgId != oldOrgId) {
                resetMigrationConfigFn.run();
            }
            // Runs after the social update, so providers are merged into the new social model.
            mergeProviders();

            // A true result forces social notification and a license send even when notifySocial
            // is false, and later notifies the restore queue.
            notifyRestore = new AddPushRestoreComputersCmd(model).execute();

            model.save();
            model.getSocial().log();
            if (notifySocial || notifyRestore) {
                model.getSocial().notifyObservers();
                //make sure licensed recipients are updated so they can restore without having to re-login
                sendComputerLicenseFn.run();
            }
        } catch (Exception e) {
            log.warnWithDebugStack("{}", e, e.getMessage());
        }

        // The restore queue is notified after the updater scope has closed.
        if (notifyRestore) {
            model.getRestoreQueue().notifyObservers();
        }

        // Clean config of any deleted users or computers
        final List<UserConfig> userConfigs = config.socialNetwork.userConfigs.values();
        for (final UserConfig userConfig : userConfigs) {
            final int userId = userConfig.userId.getValue();
            final User user = model.getSocial().getUser(userId);
            if (user == null) {
                config.socialNetwork.userConfigs.remove(userConfig);
                configChanged = true;
            }
        }
        final List<ComputerConfig> computerConfigs = config.socialNetwork.computerConfigs.values();
        for (final ComputerConfig computerConfig : computerConfigs) {
            final long guid = computerConfig.guid.getValue();
            final Computer computer = model.getSocial().getComputer(guid);
            if (computer == null) {
                config.socialNetwork.computerConfigs.remove(computerConfig);
                configChanged = true;
            }
        }

        // if no longer a source computer then blank out manifest path
        for (final Computer computer : computers) {
            final ComputerConfig cc = config.socialNetwork.computerConfigs.get(computer.getGuid());
            if (!computer.isSource() && cc != null && !cc.manifestPath.isLocked() && LangUtils.hasValue(cc.manifestPath.getValue())
                    && cc.manifestPathDefault.getValue()) {
                if (LangUtils.hasValue(cc.manifestPath.getValue())) {
                    log.info("Resetting manifest path  --  guid={}, source={}, locked={}, manifestPath={}, manifestPathDefault={}",
                            computer.getGuid(),
                            computer.isSource(),
                            cc.manifestPath.isLocked(),
                            cc.manifestPath.getValue(),
                            cc.manifestPathDefault.getValue());
                }
                cc.manifestPath.setValue(null);
                configChanged = true;
            }
        }
        // A user's manifest path is cleared under the same conditions when none of that user's
        // computers in the model is a source; a user with no computers counts as having no source.
        for (final User user : users) {
            boolean sourceExists = false;
            List<Computer> userComputers = model.getSocial().getUserComputers(user.getUserId());
            for (Computer userComputer : userComputers) {
                sourceExists |= userComputer.isSource();
            }
            final UserConfig uc = config.socialNetwork.userConfigs.get(user.getUserId());
            if (!sourceExists && uc != null && !uc.manifestPath.isLocked() && LangUtils.hasValue(uc.manifestPath.getValue())
                    && uc.manifestPathDefault.getValue()) {
                uc.manifestPath.setValue(null);
                configChanged = true;
            }
        }

        // save config
        if (configChanged) {
            saveConfigFn.run();
        }

        // Friend alerts are rebuilt from the incoming users, skipping our own id. An invitation
        // means the user is invited and started the friendship. A space request is shown only when
        // there is no invitation, so a user gets at most one of the two alerts.
        for (User user : users) {
            // Update friend alerts for the other users.
            if (user.getUserId() == myUserId) {
                continue;
            }
            boolean invitation = (user.getUserId() != myUserId) && user.isInvited() && user.isFriendshipInitiator();
            final FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(), user.getDisplayName());
            if (invitation) {
                alertsChanged |= alerts.map(a -> a.add(inviteReqAlert)).orElse(false);
            } else {
                alertsChanged |= alerts.map(a -> a.remove(inviteReqAlert.getGuid())).orElse(false);
            }

            final FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName());
            if (user.isRequestForSpace() && !invitation) {
                alertsChanged |= alerts.map(a -> a.add(spaceReqAlert)).orElse(false);
            } else {
                alertsChanged |= alerts.map(a -> a.remove(spaceReqAlert.getGuid())).orElse(false);
            }

            final FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user.getUserId(), user.getDisplayName());
            // This user's backup has been accepted while I'm still waiting
            if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId()) && !user.isFriendshipInitiator()) {
                alertsChanged |= alerts.map(a -> a.add(acceptedAlert)).orElse(false);
            }
        }
        // The model is saved and alert observers are notified once, only when some add or remove
        // reported a change.
        if (alertsChanged) {
            model.save();
            alerts.ifPresent(Model::notifyObservers);
        }

        // Reauthorization runs last, after config and alerts are settled.
        if (reauthorize) {
            log.info("Reauthorizing due to social model change.");
            Authorizer.reauthorize();
        }
    }

    /**
     * Rewires peers and backup clients after an authority GUID change. Merge or split depends only
     * on oldAuth.isAuthorityGuid(); newAuth is not consulted. For our own authority the CPC is
     * disconnected and removed, and for a provider only the old provider peer is removed.
     */
    private void mergeOrSplitAuthority(Computer oldAuth, Computer newAuth, boolean myAuthority) {
        String prefix = (myAuthority ? "MY" : "PROVIDER") + " AUTHORITY CHANGE:: ";
        // use the authority GUID to determine if it's a merge or split
        boolean authorityGuid = oldAuth.isAuthorityGuid();
        boolean merge = authorityGuid;
        log.info(prefix + "OLD=" + oldAuth + ", NEW=" + newAuth + ", merge=" + merge);

        // remove and disconnect old CPC
        if(myAuthority) {
            peer.disconnectAndRemoveCPC();
        } else {
            //for provider changes, we should NOT disconnect the primary authority. e.g. EA --> EF.
            peer.getPeer().getPeerGroup().removeAndDisconnectPeer(oldAuth.getGuid());
        }

        // A provider merge where the new authority is already connected returns here, leaving both
        // peers and backup clients untouched.
        if(!myAuthority && merge && peer.isConnected(newAuth.getGuid())) {
            //for provider changes, we can destroy the old provider IF we are already connected to the new one.
            return; //early return.
        }
        //explicitly destroy the new authority connection if it exists.
        peer.getPeer().getPeerGroup().removeAndDisconnectPeer(newAuth.getGuid());
        // Blocks the calling thread for 500 ms after the new authority peer is dropped, before the
        // backup clients are adjusted.
        ThreadUtils.delay(500L);

        // Split keeps the old backup client and only clears its authority flag. Merge removes the
        // old client and marks the new one as authority only for our own authority.
        if(!merge) {
            log.info(prefix + "SPLIT. authorityGuid=" + authorityGuid);
            IBackupClient backupClient = backup.getBackupClient(oldAuth.getGuid());
            if (backupClient != null)
                backupClient.setAuthority(false);
        } else {
            log.info(prefix + "MERGE. authorityGuid=" + authorityGuid);
            // remove backup client having the old auth guid (since UUID changed but it is still the same computer)
            backup.removeBackupClient(oldAuth.getGuid());
            IBackupClient backupClient = backup.getBackupClient(newAuth.getGuid());
            if (backupClient != null) {
                if (myAuthority) {
                    backupClient.setAuthority(true);
                }
            }
        }

    }

    /**
     * Gathers the provider-authority GUIDs from the incoming computers. It drops provider models
     * whose GUID is absent from that set, then calls getProviderSocial for each GUID to make sure
     * a model exists for it.
     */
    private void addRemoveProviderModels(Collection<Computer> computers) {
        HashSet<Long> newProviderGuids = new HashSet<>();
        for (Computer c : computers) {
            if (c.isProviderAuthority()) {
                newProviderGuids.add(c.getProviderAuthorityGuid());
            }
        }

        List<Long> providerGuids = model.getProviderGuids();
        for (Long existingProviderGuid : providerGuids) {
            // make sure we have a provider model for everything it is safe to do it this way because we are updating
            // the social model with the complete set of updated computers and users rather than just what has changed
            if (!newProviderGuids.contains(existingProviderGuid)) {
                // remove old providers
                log.info("PROVIDER: Removing old provider model. existingProviderGuid=" + existingProviderGuid);
                model.removeProviderSocial(existingProviderGuid);
            }
        }

        for (Long newProviderGuid : newProviderGuids) {
            model.getProviderSocial(newProviderGuid);
        }
    }

    /**
     * Merges each provider model into our social model. A null result skips further work for that
     * provider.
     */
    private void mergeProviders() {
        // attempt to put all providers into social because they may have destinations for us, the current user
        List<Long> providerGuids = model.getProviderGuids();
        for (Long providerGuid : providerGuids) {
            ProviderSocialNetworkModel providerSocial = model.getProviderSocial(providerGuid);
            // merging providers into my social may modify the guids and addresses of the computers
            MergeProviderCmd pm = new MergeProviderCmd(model.getSocial(), providerSocial);
            MergeProviderCmd.ProviderMergeResult result = pm.execute();
            if(result != null) {
                // check if EF changed due to merging provider into my social, if so we must begin backing up to
                // the new EF.
                if (result.hasAuthorityGuidChanged()) {
                    // A provider authority GUID change caused by the merge is handled as a
                    // provider change (myAuthority=false).
                    mergeOrSplitAuthority(result.oldProviderAuthority, result.newProviderAuthority, false);
                }
                // if any provider destinations have no address, reconnect to the provider authority.
                if ( model.getSocial().hasNullAddressProviderDestinations(providerGuid) || providerSocial.hasNullAddressDestinations()) {
                    peer.reconnect(result.newProviderAuthority.getGuid());
                }
            }
        }
    }
}
