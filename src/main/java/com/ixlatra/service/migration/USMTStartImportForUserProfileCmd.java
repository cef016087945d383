/*
 * Starts a USMT settings import for a chosen Windows profile, once the migration restore service
 * is waiting for a profile choice. exec reads the service state and rejects the request with HTTP
 * 409 unless the status is ChoosingUserProfile. It then matches the requested name against the
 * backed-up profiles, ignoring case, and passes the matched name and the current Windows user name
 * to startImport. It returns null when no error is reported, the error enum from startImport when
 * that fails, or INVALID_USERNAME when no profile matches.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.core.ApplicationException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.detect.WinUserInformationUtility;
import com.renrilin.service.ApiClientCmd;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Optional;

public class USMTStartImportForUserProfileCmd extends ApiClientCmd<Enum<?>> {

    private static final Logger log = LoggerFactory.getLogger(USMTStartImportForUserProfileCmd.class, "USMT:: ");

    @Inject
    private MigrationRestoreService migrationRestoreService;

    private final String windowsProfile;

    /**
     * A plain field rather than an injected one, so tests can replace it.
     */
    @VisibleForTesting
    protected WinUserInformationUtility winUserInformationUtility = new WinUserInformationUtility();

    public USMTStartImportForUserProfileCmd(String windowsProfile) {
        // A null profile fails at construction with IllegalArgumentException, so exec can call
        // equalsIgnoreCase safely.
        Preconditions.checkArgument(windowsProfile != null);
        this.windowsProfile = windowsProfile;
    }

    @Override
    public Enum<?> exec() {

        IMigrationRestoreService.MigrationRestoreState state = migrationRestoreService.getState();
        IMigrationRestoreService.Status currentStatus = state.getStatus();
        RestoreJob restoreJob = state.getRestoreJob();

        if (currentStatus != IMigrationRestoreService.Status.ChoosingUserProfile) {
            throw new ApplicationException(HttpURLConnection.HTTP_CONFLICT,
                    "Unable to complete request, the migration restore service is not in the proper state. restoreJob: {}, current state: {}, expected state: {}",
                    state.getRestoreJob(), currentStatus, IMigrationRestoreService.Status.ChoosingUserProfile);
        }

        List<String> foundUserProfiles = migrationRestoreService.getFoundUserProfileList();
        boolean providedWindowsUsernameIsValid = false;
        for (String backedUpProfile : foundUserProfiles) {
            // "JSmith" matches a backed-up "jsmith"; the backed-up spelling, not the supplied one,
            // goes into the load-state arguments.
            if (backedUpProfile.equalsIgnoreCase(windowsProfile)) {
                providedWindowsUsernameIsValid = true;

                Optional<String> maybeCurrentUserProfileName = winUserInformationUtility.getUsername();
                // If the current user name can't be detected, only a warning is logged: no import
                // starts, yet the match counts as valid and exec returns null.
                if (maybeCurrentUserProfileName.isEmpty()) {
                    log.warn("current user profile name was not detected");
                } else {
                    String userNameLoadStateArgsString =
                            MigrationUtils.createUserNameLoadStateArgsString(backedUpProfile, maybeCurrentUserProfileName.get());
                    log.trace("Supplied windows user profile: {}, matches one of the backed up profiles: {}. Importing its settings.",
                            windowsProfile, backedUpProfile);

                    Enum<?> error = migrationRestoreService.startImport(restoreJob, userNameLoadStateArgsString);
                    if (error != null) {
                        return error;
                    }
                }
                // The search stops at the first matching profile, even if more than one differs
                // only in case.
                break;
            }
        }

        if (!providedWindowsUsernameIsValid) {
            log.debug(
                    "Migration restore job failed. The supplied Windows user profile did not match a backed up profile. supplied user profile name: {}, restoreJob={}",
                    windowsProfile, restoreJob);
            return CPErrors.Migration.INVALID_USERNAME;
        }
        return null;
    }
}
