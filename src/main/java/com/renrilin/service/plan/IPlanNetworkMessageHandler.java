/*
 * Callback interface with one method per kind of plan-network response: plans, plan storage, plan
 * peer networks, destinations, storage validation, storage version updates and plan memberships.
 * Several of these methods receive a message time along with the decoded lists, and the
 * storage-validation callback also gets the provider computer's guid.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;

import java.util.List;

public interface IPlanNetworkMessageHandler {

	public void onPlansGetResponse(List<Plan> plans, long time);

	public void onStorageGetResponse(long time, List<PlanStorage> planStorageList);

	public void onPlanNetworksResponse(long messageTime, List<PlanPeerNetwork> planPeerNetworks);

	public void onDestinationsGetResponse(List<Destination> destinations);

	public void onStorageValidationResponse(ComputerGuid providerGuid, List<PlanUid> planUids, List<StorageManager.PeerPlanStorage> peerPlanStorageList, List<PlanUid> planUidsToCheck);

	public void onStorageVersionUpdateResponse(long messageTime, List<PlanStorage> planStorageList);

	public void onPlanMembershipResponse(List<PlanMembership> planMemberships);
}
