package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.DestinationsGetResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.PlanMembershipResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.PlanNetworksResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages.PlansGetResponse;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure.PlanNetwork;
import com.renrilin.protos.shared.authority.StorageMessages.StorageGetResponse;
import com.renrilin.protos.shared.authority.StorageMessages.StorageValidationResponse;
import com.renrilin.protos.shared.authority.StorageMessages.StorageVersionUpdateResponse;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork;
import com.renrilin.service.plan.StorageManager.PeerPlanStorage;
import com.renrilin.utils.LangUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the entry point for incoming plan network messages.
 *
 * <p/>This agent is stateless.
 * 
 */
public class PlanNetworkAgent implements IPeerAgent {

	/**
	 * Both fields are set once in the constructor and the agent keeps no per-session state, which
	 * is why sessionTearDown has nothing to release.
	 */
	private final IPlanNetworkMessageHandler handler;
	private final MessageReceiptExecutor msgReceiptExecutor;

	/**
	 * Constructs an instance of this {@link PlanNetworkAgent} with the specified {@link IPlanNetworkMessageHandler}.
	 * 
	 * @param handler The {@link IPlanNetworkMessageHandler} this instance will call when handling messages.
	 * @param msgReceiptExecutor The {@link MessageReceiptExecutor} this instance will use when handling messages.
	 */
	public PlanNetworkAgent(IPlanNetworkMessageHandler handler, MessageReceiptExecutor msgReceiptExecutor) {
		// Fail at construction rather than on the first message, since every receive method
		// dereferences both fields.
		Preconditions.checkNotNull(handler);
		Preconditions.checkNotNull(msgReceiptExecutor);
		this.handler = handler;
		this.msgReceiptExecutor = msgReceiptExecutor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.peer.IPeerAgent#sessionStartUp(com.renrilin.messaging .ISession)
	 */
	@Override
	public void sessionStartUp(ISession session) throws AgentStartUpException {
		// One proxy built on this agent is shared by all seven response types. Each type
		// registered here has a matching receiveMessage overload below, so keep the two lists in
		// step.
		MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
		session.setMessageReceiver(defaultProxy, DestinationsGetResponse.class);
		session.setMessageReceiver(defaultProxy, PlansGetResponse.class);
		session.setMessageReceiver(defaultProxy, StorageGetResponse.class);
		session.setMessageReceiver(defaultProxy, PlanNetworksResponse.class);
		session.setMessageReceiver(defaultProxy, StorageValidationResponse.class);
		session.setMessageReceiver(defaultProxy, StorageVersionUpdateResponse.class);
		session.setMessageReceiver(defaultProxy, PlanMembershipResponse.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.peer.IPeerAgent#sessionTearDown(com.renrilin.messaging .ISession)
	 */
	@Override
	public void sessionTearDown(ISession session) throws AgentTearDownException {
		// Nothing yet...we are stateless
	}

	/**
	 * Handles the incoming message when destinations are received.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link DestinationsGetResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, DestinationsGetResponse msg) {
		// The conversion and handler call are handed to the receipt executor rather than run
		// inline. Both wrapper and msg are captured by the anonymous class, so neither may be
		// reassigned in this method.
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<DestinationsGetResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				List<Destination> destinations = PlanNetworkProtoAdapter.destinationsFromProto(msg.getDestinationsList());
				handler.onDestinationsGetResponse(destinations);
			}
		});
	}

	/**
	 * Handles the incoming message when plans are received.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link PlansGetResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, PlansGetResponse msg) {
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlansGetResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				List<Plan> plans = PlanNetworkProtoAdapter.plansFromProto(msg.getPlansList());
				// Unlike destinations and memberships, plans are reported with the sender's GUID
				// so the handler can tell which peer sent them.
				handler.onPlansGetResponse(plans, wrapper.getRemoteGuid());
			}
		});
	}

	/**
	 * Handles the incoming message when remote {@link PlanStorage} is received.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link StorageGetResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, StorageGetResponse msg) {
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<StorageGetResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				List<PlanStorage> planStorageModels = PlanNetworkProtoAdapter.planStorageFromProto(msg.getPlanStorageList());
				handler.onStorageGetResponse(wrapper.getRemoteGuid(), planStorageModels);
			}
		});
	}

	/**
	 * Handles the incoming message when remote {@link PlanStorage} is received in response to a version update.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link StorageVersionUpdateResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, StorageVersionUpdateResponse msg) {
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<StorageVersionUpdateResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				List<PlanStorage> planStorageModels = PlanNetworkProtoAdapter.planStorageFromProto(msg.getPlanStorageList());
				// Carries the same storage list as StorageGetResponse but goes to a separate
				// callback, so the handler can tell a version update reply from a plain storage
				// fetch.
				handler.onStorageVersionUpdateResponse(wrapper.getRemoteGuid(), planStorageModels);
			}
		});
	}

	/**
	 * Handles the incoming message when a Computer's peer network is received.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link PlanNetworksResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, PlanNetworksResponse msg) {
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlanNetworksResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				// Convert the message to a list of Models that we utilize.
				List<PlanNetwork> networkList = msg.getNetworkList();
				// Presized to the network count. The message's network order is kept in the list
				// passed to the handler.
				List<PlanPeerNetwork> planPeerNetworks = new ArrayList<PlanPeerNetwork>(networkList.size());
				for (PlanNetwork planNetwork : networkList) {
					planPeerNetworks.add(PlanNetworkProtoAdapter.fromProto(planNetwork.getPlanPeerNetwork()));
				}

				// Trigger the handler.
				handler.onPlanNetworksResponse(wrapper.getRemoteGuid(), planPeerNetworks);
			}
		});
	}

	/**
	 * Handles the incoming message when a storage validation result is received.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link StorageValidationResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, StorageValidationResponse msg) {
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<StorageValidationResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				List<Long> confirmedPlanUids = msg.getConfirmedStorageList();
				List<PeerPlanStorage> movedStorage = PlanNetworkProtoAdapter.peerPlanStorageFromProto(msg.getMovedStorageList());
				List<Long> unknownPlanUids = msg.getUnknownStorageList();
				// Only this callback gets the remote GUID wrapped as a ComputerGuid; the others
				// receive it raw. Confirmed and unknown uids both pass through toPlanUids, so the
				// handler never sees null for either list.
				handler.onStorageValidationResponse(ComputerGuid.of(wrapper.getRemoteGuid()), toPlanUids(confirmedPlanUids), movedStorage,
						toPlanUids(unknownPlanUids));
			}

		});
	}

	/**
	 * Handles the incoming message when plan memberships are received.
	 * 
	 * @param wrapper The {@link ProtoWrapper} that wrapped the message that we received.
	 * @param msg The fully formed {@link PlanMembershipResponse} that was received.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, PlanMembershipResponse msg) {
		msgReceiptExecutor.onReceiveMessage(wrapper, new AlwaysExecutedMessageReceiptWork<PlanMembershipResponse>(wrapper, msg) {

			@Override
			public void doWork() {
				List<PlanMembership> planMemberships = PlanNetworkProtoAdapter.fromProto(msg.getMembershipList());
				// No remote GUID is passed; memberships are taken from the message content alone.
				handler.onPlanMembershipResponse(planMemberships);
			}
		});
	}

	/**
	 * Converts raw plan uids to PlanUid keys in the same order, keeping duplicates. A null or
	 * empty input yields an empty, mutable list, never null. For example, [5, 9, 5] becomes
	 * [PlanUid.of(5), PlanUid.of(9), PlanUid.of(5)].
	 */
	private List<PlanUid> toPlanUids(List<Long> longUids) {
		List<PlanUid> planUids = new ArrayList<PlanUid>();
		if (LangUtils.hasElements(longUids)) {
			for (Long id : longUids) {
				planUids.add(PlanUid.of(id));
			}
		}
		return planUids;
	}
}
