package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Set;

/**
 * Assist with (exclude) tag testing.
 */
public class BackupSessionTagUtil {
  private static final Logger log = LoggerFactory.getLogger(BackupSessionTagUtil.class, "V3E::");

  /**
   * Test if the given path is excluded for the given backupSessionId.
   * 
   * @param localStorageService the local storage service to query for the DataSyncUid and for the local file path.
   * @param localFile the file whose tag we need to test
   * @param backupSessionId the backup session whose DataSyncUid must match the tag for the local file.
   * @return true if the given path has an Exclude tag for the given backup session id.
   */
  public static boolean isExcludeTagged(ILocalStorageService localStorageService, LocalFile localFile,
      BackupSessionId backupSessionId) {
    // A lookup error and a missing DataSyncUid both return false, so the file counts as not
    // excluded.
    LocalStorageResult<DataSyncUid> dataSyncUid = localStorageService.backupSessionDataGetDataSyncUid(backupSessionId);
    if (dataSyncUid.isError()) {
      log.warn("Unable to get DataSyncUid for backupSessionId={}, errorCode={}", backupSessionId, dataSyncUid.getErrorCode());
      return false;
    }

    if (!dataSyncUid.isPresent()) {
      // DataSyncUid is missing for this session, so return false here.
      log.warn("DataSyncUid is missing for backupSessionId={}", backupSessionId);
      return false;
    }

    // The tag only counts when it was written for this session and its current DataSyncUid.
    return localFile.isTaggedExcluded(backupSessionId, dataSyncUid.get());
  }

  /**
   * Determines if a localFile is tagged as processed, and not sitting in the inflight queue to process, regardless of that processing
   * result (eg, included vs excluded)
   * 
   * @param localStorageService Our local storage service, to check tagging and inflight status
   * @param localFile local file access for tag checks
   * @param path the path we need to check
   * @param planUid the plan id for the path
   * @param planNetworkService plan network service to get a destination
   * @return true if the given path is tagged and not in flight for every destination of the plan
   */
  public static boolean isTaggedAndProcessed(ILocalStorageService localStorageService, IPlanNetworkService planNetworkService,
      LocalFile localFile, String path, PlanUid planUid) {

    // For each bsId for the plan...
    Set<DestinationGuid> destinationsForPlan = planNetworkService.getDestinationsForPlan(planUid);

    // The FileId depends on the plan, so it is computed once here and reused for every
    // destination.
    FileId fid = FileId.getFileId(planUid, path);

    // A plan with no destinations returns true. The loop stops at the first destination that
    // fails.
    for (DestinationGuid destId : destinationsForPlan) {
      BackupSessionId bsId = new BackupSessionId(planUid, destId);
      LocalStorageResult<DataSyncUid> dsUid = localStorageService.backupSessionDataGetDataSyncUid(bsId);
      // Short-circuit order matters: dsUid.get() is reached only when there is no error and a
      // value is present.
      if (dsUid.isError() || !dsUid.isPresent() || !localFile.isTagged(bsId, dsUid.get())) {
        // ... and if the entry is not tagged for processing ... 
        return false;
      }

      // ... and if the file is not sitting in the inflight queue ...
      // ... then we can determine we are processed and not in the queue
      LocalStorageResult<InFlightWorkItem> ifwItem = localStorageService.inFlightWorkGet(bsId, fid);
      if (ifwItem.isError()) {
        // an error does not tell us the item left the queue, so assume it is still there
        return false;
      } else if (ifwItem.get() != null) {
        // the inflight item is sitting in the queue 
        return false;
      }
    }

    return true;
  }

  /**
   * Test if the given path is tagged as excluded, and not in flight, for every destination of the given plan uids.
   * 
   * @param localStorageService the local storage service to query for the DataSyncUid, exclude tag, and in-flight status
   * @param planNetworkService the plan network service to query for destinations
   * @param localFile the file whose tag we need to test
   * @param path the path string that we are checking
   * @param planUids the plan uids to search exclude taggings for
   */
  public static boolean isExcludeTaggedAndProcessed(ILocalStorageService localStorageService,
      IPlanNetworkService planNetworkService, LocalFile localFile, String path, Set<PlanUid> planUids) {

    // For each exclude tag record in each destination session...
    for (var planUid : planUids) {
      // The FileId is per plan, so it is recomputed for each plan.
      var fileId = FileId.getFileId(planUid, path);

      var destinationsForPlan = planNetworkService.getDestinationsForPlan(planUid);

      // An empty plan set, or plans with no destinations, return true. The first failing session
      // returns false.
      for (var destGuid : destinationsForPlan) {
        var bsid = new BackupSessionId(planUid, destGuid);
        // An error or a missing DataSyncUid fails the whole check rather than skipping the
        // session.
        LocalStorageResult<DataSyncUid> dataSyncUid = localStorageService.backupSessionDataGetDataSyncUid(bsid);
        if (dataSyncUid.isError()) {
          log.warn("Unable to get DataSyncUid for backupSessionId={}, errorCode={}", bsid, dataSyncUid.getErrorCode());
          return false;
        }
        if (!dataSyncUid.isPresent()) {
          // DataSyncUid is missing for this session, so return false here.
          log.warn("DataSyncUid is missing for backupSessionId={}", bsid);
          return false;
        }
        // Should be tagged with exclusion
        if (!localFile.isTaggedExcluded(bsid, dataSyncUid.get())) {
          log.trace("Path not tagged as excluded for backupSessionId={}, path={}", bsid, path);
          return false;
        }
        // But not in flight 
        LocalStorageResult<InFlightWorkItem> inFlightWorkItem = localStorageService.inFlightWorkGet(bsid, fileId);
        if (inFlightWorkItem.isError()) {
          log.warn("Unable to get in flight work item for backupSessionId={}. errorCode={}, path={}", bsid, inFlightWorkItem.getErrorCode(),
              path);
          return false;
        }
        // The exclude tag alone is not enough; a queued item means the prune has not finished.
        if (inFlightWorkItem.get() != null) {
          log.trace("Excluded file prune request is still in flight for backupSessionId={}, path={}", bsid, path);
          return false;
        }
      }
    }

    // Tagged excluded and not in flight for all destinations
    return true;
  }
}
