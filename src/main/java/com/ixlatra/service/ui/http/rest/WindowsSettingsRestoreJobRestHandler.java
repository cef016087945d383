/*
 * Starts, advances and cancels a Windows user-settings (USMT) migration restore through the
 * migration restore service. POST rejects the request unless the OS and license checks pass. It
 * then reads the source computer guid and the restore job info, and takes a data key either from
 * the request or from the stored archive data keys. createRestoreJob turns these into a
 * SystemRestoreJob, which goes to startRestore, and the new restore id is returned. PUT runs the
 * settings import for a chosen computer-and-user profile and resets the service state if the
 * import fails. DELETE cancels the current restore.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.migration.GetMigrationRestoreServiceCmd;
import com.ixlatra.service.migration.IMigrationRestoreService;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.migration.USMTStartImportForUserProfileCmd;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.backup.restore.ClientRestoreSubType;
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.backup.restore.SystemRestoreJob;
import com.renrilin.core.ApplicationException;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.command.GetPlanUidForBackupSetIdCmd;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.licensedfeature.IsFeatureLicensedCmd;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.utils.SystemProperties;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Optional;

public class WindowsSettingsRestoreJobRestHandler extends ARestHandler {

    private static final long serialVersionUID = -621940111890282435L;
    private static final Logger log = LoggerFactory.getLogger(WindowsSettingsRestoreJobRestHandler.class);

    protected static final String PARAM_RESTORE_JOB_INFO = "restoreJobInfo";
    protected static final String PARAM_SOURCE_COMPUTER_GUID = "sourceComputerGuid";
    protected static final String PARAM_SOURCE_DATA_KEY = "dataKey";
    protected static final String PARAM_SOURCE_BACKUP_SET_ID = "backupSetId";

    protected static final String PARAM_WINDOWS_USERNAME = "windowsUsername";
    protected static final String PARAM_WINDOWS_COMP_NAME = "windowsCompName";

    private final Gson gson;

    /**
     * Used only in createRestoreJob to build the restore target File. It is protected and not
     * final, so a subclass can replace it.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public WindowsSettingsRestoreJobRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, null);
        gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) {

        // Both checks run before any parameter is read, so an unsupported OS or license is
        // reported even when the body is malformed.
        if (isNotValidOs()) {
            throw new BadRequestException("Invalid OS, this request can only be made from a Windows machine with version Windows 7.0 or greater.");
        }

        if (!isUSMTLicensed()) {
            throw new BadRequestException("Your license does not permit use of the USMT feature.");
        }

        long sourceComputerGuid = params.getLong(PARAM_SOURCE_COMPUTER_GUID);
        UsmtRestoreJobInfo restoreJobInfo = params.getParamAsClass(PARAM_RESTORE_JOB_INFO, UsmtRestoreJobInfo.class);
        try {
            // Any rule breach, such as a null restorePath or a negative byte count, is turned into
            // a bad request here instead of escaping as an IllegalArgumentException.
            restoreJobInfo.validateUsmtRestoreJobInfo();
        } catch (Exception e) {
            log.warn("RestoreJobInfo is invalid. {}", restoreJobInfo);
            throw new BadRequestException("RestoreJobInfo param is invalid.", e);
        }

        // dataKey is an OPTIONAL PARAM!
        String dataKeyString = params.getStringOptional(PARAM_SOURCE_DATA_KEY);
        final IArchiveKey dataKey;
        // A supplied key string is deserialized as a V1 archive key; otherwise the stored archive
        // data key is used. A null key from either branch is rejected later by createRestoreJob
        // with NO_DATA_KEY_FOUND.
        if (dataKeyString != null) {
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            dataKey = serializer.deserialize(dataKeyString);
        } else {
            ArchiveDataKeys keys = runtime.run(new ArchiveDataKeysGetApiCmd());
            dataKey = keys.getDataKey();
        }

        RestoreJob migRestoreJob = createRestoreJob(restoreJobInfo, sourceComputerGuid, dataKey);

        // A null error means the job started. The two in-progress errors become HTTP 409 Conflict,
        // and any other error is rethrown as a CommandException with an empty message.
        Enum<?> error = runtime.run(new GetMigrationRestoreServiceCmd()).startRestore(migRestoreJob);
        if (error != null) {
            if (error == CPErrors.Migration.IMPORT_IN_PROGRESS || error == CPErrors.Migration.RESTORE_IN_PROGRESS) {
                throw new ApplicationException(HttpURLConnection.HTTP_CONFLICT, error,
                        "A new migration restore job was not created. An Existing job is already in progress");
            } else {
                throw new CommandException(error, "");
            }
        }

        // The id is read from the job after startRestore has accepted it and is serialized as
        // fileRestoreJobId.
        UsmtSettingsRestoreJobStartedResponse response = new UsmtSettingsRestoreJobStartedResponse(migRestoreJob.getRestoreId());
        final String jsonResponse = gson.toJson(response);
        return new HttpResponse(jsonResponse);
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws CommandException, JsonParseException {

        if (isNotValidOs()) {
            throw new BadRequestException("Invalid OS, this request can only be made from a Windows machine with version Windows 7.0 or greater.");
        }

        if (!isUSMTLicensed()) {
            throw new BadRequestException("Your license does not permit use of the USMT feature.");
        }

        // this is the username selected by the calling user
        String windowsUsername = params.getString(PARAM_WINDOWS_USERNAME);
        String windowsCompName = params.getString(PARAM_WINDOWS_COMP_NAME);
        String windowsProfile = windowsCompName + "\\" + windowsUsername;
        USMTStartImportForUserProfileCmd cmd = new USMTStartImportForUserProfileCmd(windowsProfile);
        Enum<?> error = runtime.run(cmd);
        // On failure the current restore job is read before resetState is called, so it can appear
        // in the error message. The state is reset whatever the error was.
        if (error != null) {
            IMigrationRestoreService migrationRestoreService = runtime.run(new GetMigrationRestoreServiceCmd());
            RestoreJob restoreJob = migrationRestoreService.getState().getRestoreJob();
            migrationRestoreService.resetState();
            // INVALID_USERNAME gets its own message naming the rejected username; every other
            // error is reported as an internal import failure.
            if (error == CPErrors.Migration.INVALID_USERNAME) {
                throw new CommandException(error,
                        "Migration restore job failed. Windows User profile selection failed: The provided windowsUsername does not match a backed up profile. "
                                + "provided windowsUsername={}, restoreJob={}", windowsUsername, restoreJob);
            } else {
                throw new CommandException(error,
                        "User settings import failed. An internal error has occurred. restoreJob: {}", restoreJob);
            }
        }

        // Success returns 204 No Content with an empty body.
        return new HttpResponse(HttpURLConnection.HTTP_NO_CONTENT, "");
    }

    // cancel restore job
    @Override
    public HttpResponse delete(String id, Map<String, String[]> parameterMap) {

        // The id is only logged; cancelRestore takes no argument, so it acts on whichever restore
        // the service holds. Any exception from fetching the service or cancelling is wrapped in a
        // CommandException with the cause passed as a message argument.
        try {
            log.debug("MigrationRestoreService CANCEL RESTORE has been called. id = {}", id);
            runtime.run(new GetMigrationRestoreServiceCmd()).cancelRestore();
        } catch (Exception e) {
            throw new CommandException("An error has occurred while attempting to stop the MigrationRestoreService.", new Object[]{e});
        }
        return new HttpResponse(HttpURLConnection.HTTP_NO_CONTENT, "");
    }

    /**
     * This and isUSMTLicensed are protected so subclasses can override the checks that guard post
     * and put.
     */
    protected boolean isNotValidOs() {
        return !SystemProperties.isOsVersionWindows7OrGreater();
    }

    protected boolean isUSMTLicensed() {
        return app.getRuntime().run(new IsFeatureLicensedCmd(LicensedFeature.USMT_INTEGRATION));
    }

    /**
     * Builds a SystemRestoreJob for this client's user, restoring from sourceComputerGuid to the
     * destination guid in the job info. A null dataKey makes it throw before any plan lookup runs.
     */
    RestoreJob createRestoreJob(UsmtRestoreJobInfo restoreJobInfo, long sourceComputerGuid, IArchiveKey dataKey) {

        long destGuid = restoreJobInfo.destinationGuid;

        if (dataKey == null) {
            throw new CommandException(CPErrors.PrivatePasswordValidation.NO_DATA_KEY_FOUND, "Missing data key.");
        }
        Optional<PlanUid> planUid;
        // The plan lookup runs only when a backupSetId was sent. For example, backupSetId 2 is
        // wrapped with BackupSetId.of and looked up for the source computer. The result may still
        // be empty, and then no plan uid is set on the job.
        if (restoreJobInfo.backupSetId == null) {
            planUid = Optional.empty();
        } else {
            final BackupSetId backupSetId = BackupSetId.of(restoreJobInfo.backupSetId);
            planUid = runtime.run(new GetPlanUidForBackupSetIdCmd(sourceComputerGuid, backupSetId));
        }

        // This device's guid is both the accepting guid and the test for a local restore. For
        // example, destinationGuid 42 on device 42 gives a local restore, while destinationGuid 7
        // on the same device does not.
        long newDeviceGuid = app.getMyDeviceGuid().asPrimitive();
        PathSet pathSet = new PathSet();
        pathSet.addPath(restoreJobInfo.restorePath);

        SystemRestoreJob restoreJob = new SystemRestoreJob(app.getMyUser().getUserId(), sourceComputerGuid, destGuid);
        restoreJob.setDataKey(dataKey);
        // The job also restores deleted files, overwrites existing files and keeps the original
        // file permissions.
        restoreJob.setIncludeDeleted(true);
        restoreJob.setOverwrite(true);
        restoreJob.setRestoreType(RestoreType.CLIENT);
        restoreJob.setClientRestoreSubType(ClientRestoreSubType.USMT_PROFILE);
        restoreJob.setLocalRestore(destGuid == newDeviceGuid);
        // The single restorePath is added to the job as one restore group.
        restoreJob.addRestoreGroup(pathSet, 0);
        restoreJob.setAcceptingGuid(newDeviceGuid);
        restoreJob.setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy.ORIGINAL);
        restoreJob.setNumBytesToRestore(restoreJobInfo.numBytesToRestore);
        planUid.ifPresent(uid -> restoreJob.setPlanUid(uid));

        // The restore target comes from MigrationUtils.getRestorePath and is stored as an absolute
        // path. It is separate from restorePath in the request, which locates the settings on the
        // source.
        final File restorePathFile = fileUtilityService.newFile(MigrationUtils.getRestorePath());
        restoreJob.setRestorePath(restorePathFile.getAbsolutePath());

        return restoreJob;
    }

    /**
     * Gson serializes the private field, so the response body carries the restore id under the
     * name fileRestoreJobId.
     */
    private static final class UsmtSettingsRestoreJobStartedResponse extends ARestResponse {

        private long fileRestoreJobId;

        public UsmtSettingsRestoreJobStartedResponse(long fileRestoreJobId) {
            this.fileRestoreJobId = fileRestoreJobId;
        }
    }
}
