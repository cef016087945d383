/*
 * Declares the contract for restoring a migration archive and then importing one Windows user
 * profile's settings from it. It also defines the status values and an immutable snapshot that
 * pairs a status with its restore job.
 */
package com.ixlatra.service.migration;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.service.IAuthorizedService;

import java.util.List;

public interface IMigrationRestoreService extends IAuthorizedService {

    /**
     * Each of the three working states has a matching failed state; Stopped is the idle state.
     */
    enum Status {
        Stopped,
        Restoring,
        Importing,
        ChoosingUserProfile,
        Restore_Failed,
        Import_Failed,
        ChooseUserProfile_Failed
    }

    MigrationRestoreState getState();

    List<String> getFoundUserProfileList();

    Enum<?> startRestore(RestoreJob restoreJob);

    Enum<?> startImport(RestoreJob restoreJob, String userNameArgsString);

    void setCompleted(Enum<?> status);

    void cancelRestore();

    boolean isStopped();

    void resetState();

    /**
     * Both fields are final, so a snapshot keeps the status and job reference it was built with.
     */
    final class MigrationRestoreState {

        private final Status status;

        private final RestoreJob restoreJob;

        public MigrationRestoreState(Status status, RestoreJob restoreJob) {
            this.status = status;
            this.restoreJob = restoreJob;
        }

        public Status getStatus() {
            return status;
        }

        public RestoreJob getRestoreJob() {
            return restoreJob;
        }
    }
}
