package com.renrilin.engine.v3;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.jobmanager.JobId;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupData;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;

import java.util.List;

/**
 * Interface describing the possible messages a BackupClientV3 can receive from a storage destination v3 server.
 */
public interface IBackupClientV3MessageHandler
{
    /**
     * Handle a response to the initial connect trigger.  The connect trigger workflow is defined in
     * IBackupServerV3MessageHandler.connectBackupClientV3.
     *
     * The response to this message should be an IRequestBackupServerV3ReadyMessage.
     *
     * @param computerId  The tokenId for the BackupClientV3 user computer (i.e. myComputer)
     * @param destinationId  The tokenId for the BackupClientV3 storage destination computer.
     */
    void onBackupClientV3ConnectResponse( long requestId, long computerId, long destinationId );

    /**
     * Handle the usual case where the backup server is ready to receive backup data.
     *
     * @param computerId
     *              The token id of the user computer (i.e. myComputer)
     * @param backupSetId
     *              The backup set id that we are backing up to.
     */
    void onBackupServerV3Ready( long requestId, long computerId, long backupSetId, BackupNotReadyCode code );

    /**
     * Handle the unlikely case where the backup server isn't ready to receive backup data.
     * Backup not ready scenarios include the following:
     *  - lack of available backup sessions
     *  - backup set requested on an incorrect destination
     *  - some other storage engine error
     *
     * @param computerId
     *              The token id of the user computer (i.e. myComputer)
     * @param backupSetId
     *              The backup set id that we are backing up to.
     * @param code
     *              The error code related to the backup not ready issue.
     */
    void onBackupServerV3NotReady( long requestId, long computerId, long backupSetId, BackupNotReadyCode code );

    /**
     * Response to a request of the DataStorageV3 children (immediate)
     */
     void onGetPlanFileChildrenResponse( long requestId, long computerId, BackupQueryData queryData, SecureFileVersionSet versionSet );

    /***
     * Response to a request for DataStorageV3 file versions
     */
    void onGetPlanFileVersionsResponse( long requestId, long computerId, BackupQueryData queryData, VersionSet versions );

    /***
     * Handler for a archive file tree metadata request
     */
    void onFileTreeMetadataResponse( long requestId, long computerId, BackupQueryData queryData, FileContents contents );

    /**
     * Handle the success condition for DataStorageV3 restore request.
     */
    void onBackupServerV3RestoreStarted( long requestId, long computerId, long restoreId );

    /**
     * Handle all restore failure conditions for DataStorageV3 restore.
     */
    void onBackupServerV3RestoreStopped( long requestId, long computerId, long restoreId, boolean delta, boolean canRetry, long retrySec );

    /**
     * Handle the general DataStorageV3 not ready scenario.  This message requires an explicit restoreId for handling.
     * Examples of when this might occur is when a requested rewind file version is in fact missing from a DataStorageV3.
     */
    void onBackupServerV3RestoreNotReady( long requestId, long computerId, long restoreId );

    /**
     * Handle a start file restore request
     */
    void onBackupServerV3FileRestoreStarted( IMessageSession session, long requestId, long computerId, long restoreId, SecureFileVersion secureFileVersion,
                                   short compressionAlgorithm, int maxBlockSize, RestoreMetadata restoreMetadata );

    /**
     * Handle a start file restore request failure
     */
    void onBackupServerV3FileRestoreFailed( long requestId, long computerId, long restoreId, SecureFileVersion secureFileVersion );

    /**
     * Handle reception of backupData and push it into the restore stream
     */
    void onBackupServerV3FileRestoreBackupData( IMessageSession session, long requestId, long computerId, long restoreId, BackupData backupData );

    /**
     * Handles storage engine reporting that the archive size update.
     */
    void onBackupServerV3ArchiveSizeUpdate( long computerId, long archiveSize );

    /**
     * Receives response from Create search archive job
     */
    void onCreateSearchArchiveJob( MessageRequestGuid requestGuid, ComputerGuid computerGuid, DestinationGuid destinationGuid, JobId returnJobId, ArchiveSearchStructure.ArchiveSearchJobErrors errors );

    /**
     * Receives response from get search archive job
     */
    void onGetSearchArchiveJob( MessageRequestGuid requestGuid, ComputerGuid computerGuid, DestinationGuid destinationGuid, JobId jobId,
            List<ArchiveSearchStructure.SearchArchiveJobFileStats> searchFileStats, ArchiveSearchStructure.SearchArchiveJobStatus jobStatus, ArchiveSearchStructure.ArchiveSearchJobErrors jobErrors );

    /**
     *  Receives response from cancel search archive job
     */
    void onCancelSearchArchiveJob( MessageRequestGuid requestGuid, ComputerGuid computerGuid,
            DestinationGuid destinationGuid, JobId jobId, boolean cancelled, ArchiveSearchStructure.ArchiveSearchJobErrors jobErrors );
}
