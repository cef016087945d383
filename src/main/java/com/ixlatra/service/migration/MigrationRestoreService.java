/*
 * Runs a migration restore as a state machine. startRestore clears the restore directory and asks
 * the UI controller to create a restore job (Restoring). modelChanged watches the restore queue;
 * when that job completes cleanly, it flattens the restored files, lists the backed-up Windows
 * profiles, and either picks one or asks the UI (ChoosingUserProfile). startImport passes the
 * chosen profile to the migration service (Importing), and setCompleted ends the import and may
 * replace the device. Status, current job and found profiles change under statusMonitor, and the
 * stopped flag set by shutDown makes the entry points refuse further work.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RemoveRestoreJobReason;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.ui.UIController;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.detect.WinUserInformationUtility;
import com.renrilin.service.AuthScope;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

@AuthScope
public class MigrationRestoreService extends AbstractIdleService implements IMigrationRestoreService, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(MigrationRestoreService.class, IMigrationService.LOG_PREFIX);

    @Inject
    private EventBus eventBus;

    @Inject
    private IServiceModel serviceModel;

    @Inject
    private UIController uiController;

    @Inject
    private IMigrationService migrationService;

    /**
     * The job being restored; it is null when Stopped, and setState and resetState always change
     * it together with status.
     */
    private RestoreJob migrationRestoreJob;

    /**
     * Volatile so that reads outside statusMonitor, as in startImport, see the latest value; every
     * write is made under the monitor.
     */
    private volatile MigrationRestoreService.Status status = Status.Stopped;

    private final Object statusMonitor = new Object();

    /**
     * Only shutDown sets this, and nothing here clears it. startRestore, modelChanged,
     * setCompleted and cancelRestore all check it.
     */
    private volatile boolean stopped;

    /**
     * modelChanged replaces this list when it lists profiles; resetState leaves it alone, but
     * getFoundUserProfileList only exposes it while in ChoosingUserProfile.
     */
    private List<String> foundUserProfiles = new ArrayList<>();

    @VisibleForTesting
    protected WinUserInformationUtility winUserInformationUtility = new WinUserInformationUtility();
    @VisibleForTesting
    protected USMTFileManipulationTools usmtFileManipulationTools = new USMTFileManipulationTools();

    @Inject
    protected FileUtilityService fileUtilityService;

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        // Observing the restore queue is what delivers job progress to modelChanged; without it, a
        // started restore job's completion would never be seen.
        serviceModel.getRestoreQueue().addObserver(this);
        eventBus.register(this);
        log.info("STARTED Migration Restore Service in {}", sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        if (isStopped()) {
            log.debug("MigrationRestoreService is already stopped.");
            return;
        }

        synchronized (statusMonitor) {
            log.info("Stopping service...");
            // cancelRestore must run before stopped is set, because it returns early once the
            // service is stopped; it removes a restoring job from the queue and sets Stopped.
            cancelRestore();
            stopped = true;
        }

        // Only the event bus is unregistered here; the queue observer stays registered, and
        // modelChanged ignores its events once stopped is true.
        eventBus.unregister(this);
        log.info("STOPPED Migration Restore Service in {}", sw);
    }


    @Override
    public MigrationRestoreState getState() {
        // Status and job are read under one lock, so the snapshot never pairs a status with the
        // job from a different transition.
        synchronized (statusMonitor) {
            return new MigrationRestoreState(status, migrationRestoreJob);
        }
    }

    @Override
    public List<String> getFoundUserProfileList() {
        synchronized (statusMonitor) {
            // Outside ChoosingUserProfile a new empty list is returned; inside it, an immutable
            // copy is returned, so callers cannot change the stored list.
            if (status != Status.ChoosingUserProfile) {
                log.trace("Service is not in the 'choosing user profile' state.  No user profiles were found. current state: {}, restoreJob: {}", status, migrationRestoreJob);
                return new ArrayList<>();
            }
            return ImmutableList.copyOf(foundUserProfiles);
        }
    }

    @Override
    public Enum<?> startRestore(RestoreJob restoreJob) {
        // Stopped and every failed state allow a new restore; only the three working states reject
        // it.
        synchronized (statusMonitor) {
            if (isStopped()) {
                log.error("Unable to start restore job: service is stopped, restoreJob={}", restoreJob);
                return CPErrors.Migration.RESTORE_FAILED;
            } else if (status == Status.Restoring || status == Status.Importing || status == Status.ChoosingUserProfile) {
                log.warn("Cannot start migration restore job: already in progress, status={}, job={}", status, restoreJob);
                // Restoring maps to RESTORE_IN_PROGRESS, while Importing and ChoosingUserProfile
                // both map to IMPORT_IN_PROGRESS.
                CPErrors.Migration error = (status == Status.Restoring) ? CPErrors.Migration.RESTORE_IN_PROGRESS
                                                                        : CPErrors.Migration.IMPORT_IN_PROGRESS;
                return error;
            }

            File restoreLocation = fileUtilityService.newFile(MigrationUtils.getRestorePath());
            // Content left by an earlier restore is deleted first, so it does not mix with this
            // one. A delete failure throws CommandException and leaves the state unchanged.
            if (restoreLocation.exists()) {
                try {
                    FileUtils.deleteDirectory(fileUtilityService.newFile(MigrationUtils.getRestorePath()));
                } catch (IOException e) {
                    throw new CommandException("Failed to delete the contents of the restorePath");
                }
            }

            // The job is stored before the directory is recreated and the UI job is created,
            // because modelChanged later looks up queue entries by this job's restore id.
            setState(Status.Restoring, restoreJob);
            MigrationUtils.initMigrationRestoreDirectory();

            log.debug ("USMT .mig file restore job being created isUsingRestoreTool = {}, restoreJob = {}", restoreJob.isUsingRestoreTool(), restoreJob.getClass(), restoreJob.toString() );
            // An empty Optional means the job was created; the method then returns null, which is
            // its success result.
            Optional<Enum<?>> error = uiController.createRestoreJob(restoreJob);
            if (error.isPresent()) {
                log.error("Failed to create restore job, job={}, error={}", restoreJob, error);
                setState(Status.Restore_Failed, migrationRestoreJob);
                return CPErrors.Migration.RESTORE_FAILED;
            }

            return null;
        }
    }

    @Override
    public void resetState() {
        synchronized (statusMonitor) {
            log.trace("ResetState: Transitioning state from {} to {}, restoreJob={}", status, Status.Stopped, getState().getRestoreJob());
            status = Status.Stopped;
            migrationRestoreJob = null;
        }
    }

    @VisibleForTesting
    protected void setState(MigrationRestoreService.Status status, RestoreJob restoreJob) {
        synchronized (statusMonitor) {
            log.trace("Transitioning state from {} to {}, restoreJob={}", this.status, status, restoreJob);
            this.status = status;
            this.migrationRestoreJob = restoreJob;
        }
    }

    @Override
    public void modelChanged(Model model) {
        // Events from other models, events after shutdown, and events while not Restoring are all
        // ignored; the first two checks run without the lock.
        if (!(model instanceof RestoreJobQueue)) {
            return;
        } else if (isStopped()) {
            log.trace("Service is stopped.  Ignoring RestoreJobQueue change event");
            return;
        }
        log.trace("RestoreJobQueue changed");

        synchronized (statusMonitor) {
            RestoreJobQueue restoreJobQueue = (RestoreJobQueue) model;

            if (status != Status.Restoring) {
                log.trace("Service is not in a Restoring state.  Ignoring RestoreJobQueue change event", status, migrationRestoreJob);
                return;
            }

            // Only the queue entry with the stored job's restore id matters; null means the queue
            // holds no such entry, and the event is ignored.
            final RestoreJob restoreJob = restoreJobQueue.get(migrationRestoreJob.getRestoreId());
            if (restoreJob == null) {
                return; //not current restoreJob
            } else each_restoreJob:
            {
                // A job that is neither completed nor canceled is still running, so nothing
                // changes until a later queue event.
                if (restoreJob.isCompleted()) {
                    try {
                        // Flattening runs before the problem counts are checked, so a flatten
                        // failure reports RESTORE_FAILED even for an otherwise clean job.
                        usmtFileManipulationTools.flattenRestorePathDirectory();
                    } catch (IOException e) {
                        log.warn("Migration restore job failed during flattening, restoreJob={}, Error: {}", restoreJob, e);
                        setState(Status.Restore_Failed, restoreJob);
                        uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_FAILED);
                        // Leaves the labelled block with Restore_Failed set, skipping the
                        // problem-count checks and profile selection.
                        break each_restoreJob;
                    }
                    int problemCount = restoreJob.getProblemCount();
                    int failedChecksumCount = restoreJob.getFailedChecksumCount();
                    // Any problem or checksum failure fails the whole restore. For example, 0
                    // problems and 1 failed checksum still gives Restore_Failed, which stays set
                    // until a new restore or a cancel.
                    if (problemCount > 0 || failedChecksumCount > 0) {
                        log.warn("Migration restore job failed, restoreJob={}", restoreJob);
                        setState(Status.Restore_Failed, restoreJob);
                        uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_FAILED);
                    } else {
                        log.debug("Migration restore job completed, restoreJob={}", restoreJob);
                        uiController.sendMigrationRestoreStopped(null);

                        // While in ChoosingUserProfile, a profile is picked automatically if possible,
                        // otherwise the GUI is asked which Windows user profile to import settings from.
                        log.debug("Starting USMT user profile selection process.");
                        setState(Status.ChoosingUserProfile, restoreJob);

                        try {
                            // The list is stored before the empty check, so
                            // getFoundUserProfileList can return it while profile selection waits
                            // on the UI.
                            foundUserProfiles = usmtFileManipulationTools.getUserProfileNames();
                            if (foundUserProfiles.isEmpty()) {
                                // The failed state is set and logged, then resetState leaves the
                                // service Stopped; all of this happens while statusMonitor is
                                // held.
                                setState(Status.ChooseUserProfile_Failed, restoreJob);
                                uiController.sendMigrationChooseUserProfileMessage(CPErrors.Migration.NO_USER_PROFILES_FOUND, null);
                                resetState();
                                return;
                            }
                        } catch (Exception e) {
                            setState(Status.ChooseUserProfile_Failed, restoreJob);
                            log.warn("Migration restore job failed. Windows User profile selection failed: {}, restoreJob={}", e.getMessage(), restoreJob );
                            uiController.sendMigrationChooseUserProfileMessage(CPErrors.Migration.USER_PROFILE_SELECTION_FAILED, null);
                            resetState();
                            return;
                        }

                        Optional<String> maybeCurrentUserProfileName = winUserInformationUtility.getUsername();
                        if (maybeCurrentUserProfileName.isEmpty()) {
                            setState(Status.ChooseUserProfile_Failed, restoreJob);
                            log.warn("Migration restore job failed. Windows User profile selection failed=, restoreJob={}", restoreJob );
                            uiController.sendMigrationChooseUserProfileMessage(CPErrors.Migration.USER_PROFILE_SELECTION_FAILED, null);
                            resetState();
                            return;
                        }
                        String currentUserProfileName = maybeCurrentUserProfileName.get();
                        // With exactly one backed-up profile, that profile is imported whatever
                        // its name, without comparing it to the current user.
                        if (foundUserProfiles.size() == 1) {
                            String userNameLoadStateArgsString = MigrationUtils.createUserNameLoadStateArgsString(foundUserProfiles.get(0),
                                                                                                                  currentUserProfileName);
                            log.debug("The backed up windows user profile: {}, is the only backed up profile. Importing its settings.", foundUserProfiles.get(0)) ;
                            // startImport is called while statusMonitor is held; since status is
                            // ChoosingUserProfile, it moves to Importing and starts the import.
                            startImport(restoreJob, userNameLoadStateArgsString);
                            return;
                        }

                        for (String backedUpProfile : foundUserProfiles) {
                            String backedUpProfileUserName = backedUpProfile.substring(backedUpProfile.indexOf('\\') + 1);
                            String loggedInWindowsUsername = currentUserProfileName.substring(currentUserProfileName.indexOf('\\') + 1);
                            if (backedUpProfileUserName.equalsIgnoreCase(loggedInWindowsUsername)) {
                                String userNameLoadStateArgsString = MigrationUtils.createUserNameLoadStateArgsString(backedUpProfile,
                                                                                                                      currentUserProfileName);
                                log.debug("The backed up windows user profile: {}, is the same as the current user profile: {}. Importing its settings.", backedUpProfile, currentUserProfileName) ;
                                startImport(restoreJob, userNameLoadStateArgsString);
                                return;
                            }
                        }

                        log.debug("None of the backed up user profiles match the current user: {}. Asking for user input", currentUserProfileName) ;
                        // With several profiles and no name match, the list goes to the UI and the
                        // state stays ChoosingUserProfile for a later startImport with the chosen
                        // profile's arguments.
                        uiController.sendMigrationChooseUserProfileMessage(null, foundUserProfiles);
                    }
                } else if (restoreJob.isCanceled()) {
                    log.warn("Migration restore job was cancelled, restoreJob={}", restoreJob);
                    uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_CANCELED);
                    resetState();
                }
            }//end each_restoreJob
        }
    }

    @Override
    public void setCompleted(Enum<?> error) {

        // Holds the job's source id when the import succeeds; it stays null on failure or early
        // return, which skips device replacement.
        Long newGuid = null;
        synchronized (statusMonitor) {
            if (isStopped()) {
                log.trace("Did not set state to completed: service is stopped");
                return;
            } else if (status != Status.Importing) {
                log.trace("Did not set state to completed: service should only be marked as completed when import has stopped");
                return;
            }


            // A non-null error keeps the job and leaves Import_Failed set. On success, the source
            // id is captured before resetState nulls the job and returns to Stopped.
            if (error != null) {
                log.warn("Migration import failed, error={}", error);
                setState(Status.Import_Failed, migrationRestoreJob);
            } else {
                log.trace("Migration restore & import completed, resetting state");

                newGuid = migrationRestoreJob.getSourceId();

                resetState();
            }
        }

        // Device replacement runs after statusMonitor is released and is skipped while a
        // replace-device operation is already in progress; any error it returns is only logged.
        if (newGuid != null) {
            boolean adoptionInProgress = serviceModel.getReplaceDeviceModel().isInProgress();
            if (!adoptionInProgress) {
                Enum<?> replaceDeviceError = uiController.replaceDevice(newGuid);
                if (replaceDeviceError != null) {
                    log.error("Unable to replace device, error={}", replaceDeviceError);
                }
            }
        }
    }

    @Override
    public Enum<?> startImport(RestoreJob restoreJob, String userNameArgsString) {
        // Only ChoosingUserProfile allows an import, so a repeated call after the state has moved
        // to Importing returns IMPORT_FAILED.
        if (status != Status.ChoosingUserProfile) {
            log.warn("Cannot start user profile import job. Service is not in the {} state. CurrentState: {}, restoreJob: {}",
                     Status.ChoosingUserProfile, status, restoreJob);
            return CPErrors.Migration.IMPORT_FAILED;
        }
        // Importing is set before importSettings is called, so that a later setCompleted, which
        // acts only in Importing, is accepted.
        setState(Status.Importing, restoreJob);
        log.trace("User profile selection completed.  Starting user profile import job.");
        // importSettings reports only whether the job started; on success this method returns null
        // while the import continues.
        boolean started = migrationService.importSettings(userNameArgsString);
        if (!started) {
            log.warn("Unable to restore migration job: failed to run, restoreJob={}", restoreJob);
            setState(Status.Import_Failed, restoreJob);
            uiController.sendMigrationImportStopped(CPErrors.Migration.IMPORT_FAILED);
            return CPErrors.Migration.IMPORT_FAILED;
        }
        return null;
    }

    @Override
    public void cancelRestore() {
        // Returns before taking the lock once the service is stopped; shutDown depends on calling
        // this before it sets stopped.
        if (isStopped()) {
            log.trace("Did not cancel the RestoreJob: service is stopped");
            return;
        }

        synchronized (statusMonitor) {
            // Only a job that is still Restoring is removed from the queue, and the model is then
            // saved; in any other state only the service state is cleared.
            if (status == Status.Restoring) {
                log.info("Service was told to cancel the restoreJob.  Removing restoreJob={}", migrationRestoreJob);
                serviceModel.getRestoreQueue().remove(migrationRestoreJob.getRestoreId(), RemoveRestoreJobReason.MIGRATION_CANCELED);
                serviceModel.save();
            }

            log.trace("Resetting the state to STOPPED. RestoreJob = {}", migrationRestoreJob);
            // Any state, including Importing or a failed state, ends as Stopped with no job, and
            // the UI always receives RESTORE_CANCELED.
            setState(Status.Stopped, null);
            uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_CANCELED);
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
