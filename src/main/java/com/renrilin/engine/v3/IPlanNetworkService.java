package com.renrilin.engine.v3;

import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;

import java.util.Optional;
import java.util.Set;

/**
 * Plan and destination lookups for the V3 engine. As their docs state, lookups by plan,
 * destination or backup set return Optional.empty() or an empty set when nothing matches, so
 * callers test for emptiness rather than null. The two getPlanUidForBackupSetId overloads differ
 * only in that one also narrows the match by archive device.
 */
public interface IPlanNetworkService extends IAuthorizedService {

	/**
	 * Returns the connect info for all Peers that are ready to backup to
	 */
	Set<PeerConnectInfo> getReadyStorage();

	/**
	 * Returns the PeerConnectInfo for planUid/destinationGuid if ready.
	 * @return info if ready or Optional.empty()
	 */
	Optional<PeerConnectInfo> getPeerConnectInfo(PlanUid planUid, DestinationGuid destinationGuid);

	/**
	 * Get a set of all plan ids
	 */
	Set<PlanUid> getAllPlanUids(PlanType... planTypes) throws IllegalArgumentException;

	/**
	 * Get a set of all destination guids for a given plan
	 */
	Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid);

	/**
	 * determines if the given plan has any V3 destinations
	 */
	boolean hasV3Destinations(PlanUid planUid);

	/**
	 * Takes the same plan and destination pair as getPeerConnectInfo, but returns the remote peer
	 * rather than its connect info.
	 */
	Optional<RemotePeer> getRemotePeer(PlanUid planUid, DestinationGuid destinationGuid);

	/**
	 * Get plan data for the supplied plan uid, if we have any
	 */
	Optional<PlanData> getPlanData(PlanUid planUid);

	/**
	 * Save new plan data to this engine instance
	 * @param planData the data to save
	 * @return true if save was successful, false if a problem occurred
	 */
	boolean savePlanData(PlanData planData);

	/**
	 * Returned as a ComputerGuid, a separate key type from the DestinationGuid and PlanUid keys
	 * the other methods take.
	 */
	ComputerGuid getDeviceGuid();

	/**
	 * determines if the network is using V3
	 */
	boolean isNetworkUsingV3();

	/**
	 * determines if any plan has V3 selected as its storageType
	 */
	boolean isV3NetworkAvailable();

	/**
	 * determines if the (cached) list of outSelected plans contains any with storageType != V3
	 */
	boolean areNonV3NetworksAvailable();

	/**
	 * Gets the backup set id for the specified plan uid.
	 * @param planUid specified plan uid to find corresponding backup set id for
	 * @return Optional.empty if the backup set could not be found, the backup set id otherwise
	 */
	Optional<BackupSetId> getBackupSetIdForPlanUid(PlanUid planUid);

	/**
	 * Gets the plan uid for the specified backup set id.
	 * @param backupSetId specified backup set id to find corresponding plan uid for.
	 * @return Optional.empty if the plan uid could not be found, a plan uid otherwise
	 */
	Optional<PlanUid> getPlanUidForBackupSetId(BackupSetId backupSetId);

	/**
	 * Gets the plan uid for the specified backup set id and archive computer Guid/Id.
	 * @param backupSetId specified backup set id to find corresponding plan uid for.
	 * @param archiveDeviceGuid computer guid/id of the archive for the plan's backupset
	 * @return Optional.empty if the plan uid could not be found, a plan uid otherwise
	 */
	Optional<PlanUid> getPlanUidForBackupSetId(long archiveDeviceGuid, BackupSetId backupSetId);

	/**
	 * Gets the plan uids for the specified destination guid
	 * @param destinationGuid specified destinationGuid guid to find corresponding plan uid for
	 * @return Set of plan uids if any plan found for the specified destination, otherwise returns an empty set
	 */
	Set<PlanUid> getPlanUidsForDestination(DestinationGuid destinationGuid);

	/**
	 * Gets the backup set ids for the specified destination guid
	 * @param destinationGuid specified destinationGuid guid to find corresponding backup set ids for
	 * @return Set of backup set ids if any backup set found for the specified destination, otherwise returns an empty set
	 */
	Set<BackupSetId> getBackupSetIdsForDestination(DestinationGuid destinationGuid);

	/**
	 * Gets the default plan uid, if one is available.
	 */
	Optional<PlanUid> getDefaultPlanUid();

	/**
	 * Performs an update/sync of plans and returns the recorded network change
	 */
	PlanNetworkUpdatedEvent updatePlans();

}
