// Authority server stand-in: the social network it hands a device, and the computers the devices save into it.
package com.renrilin.standin.authority;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.TargetComputerUsagePlan;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A device's social network: the user, the device as it last logged in, the stand-in as authority and as the storage
 * of the plan's destination (or the second storage server the file names as that storage), the device's child
 * computers (folder archives) and the usages established between computers. The computers are kept in the state: each
 * device's, the names the devices give computers, and their child computers; so are the usages. A save is pushed to the
 * device as its new social network before it is answered.
 */
final class SocialNetwork {

    private static final Logger log = LoggerFactory.getLogger(SocialNetwork.class);

    private final AuthorityConfig config;
    private final AuthorityState state;

    SocialNetwork(AuthorityConfig config, AuthorityState state) {
        this.config = config;
        this.state = state;
    }

    /**
     * The social network of the device that logs in; its computer is kept for the social networks pushed to it later.
     */
    CPCSocialNetworkChangedMessage of(Computer device) {
        computers().put(device.getGuid(), device);
        return of(device.getGuid());
    }

    /**
     * The social network of the device as it last logged in, or null before its first login.
     */
    private CPCSocialNetworkChangedMessage of(long deviceGuid) {
        final Computer device = computers().get(deviceGuid);
        if (device == null) {
            return null;
        }
        final User user = new User();
        user.setUserId(config.userId);
        user.setUserUid(String.valueOf(config.userId));
        user.setUsername(config.username);
        user.setEmail(config.username);

        final Computer authority = server(config.guid, config.name, config.port);
        authority.setCpc(true);
        final List<Computer> computers = new ArrayList<>(List.of(device, authority));
        if (config.storageGuid != null) {
            final Computer storage = server(config.storageGuid, config.destinationName, config.storagePort);
            storage.setStorageServer(true);
            computers.add(storage);
        }
        for (Computer c : computers().values()) {
            if (Objects.equals(c.getParentGuid(), deviceGuid)) {
                // The device serves its child computers: they are reached where the device is.
                c.setAddress(device.getPublicAddress());
                c.setPort(device.getPort());
                computers.add(c);
            }
        }

        final TargetComputerUsage usage = new TargetComputerUsage(deviceGuid, config.holderGuid());
        usage.setDestinationGuid(config.destinationGuid);
        usage.setPlans(List.of(new TargetComputerUsagePlan(PlanUid.of(config.planUid), BackupSetId.DEFAULT_ID, config.planName)));
        final List<TargetComputerUsage> usages = new ArrayList<>(List.of(usage));
        final Set<Long> guids = computers.stream().map(Computer::getGuid).collect(Collectors.toSet());
        usages().stream().filter(u -> guids.contains(u.getSourceGuid()) || guids.contains(u.getTargetGuid())).forEach(usages::add);

        final Map<Long, Long> backupSetPlans = new HashMap<>(Map.of(BackupSetId.DEFAULT_ID.asPrimitive(), config.planUid));
        final Map<Long, Set<Long>> planDestinations = new HashMap<>(Map.of(config.planUid, new HashSet<>(Set.of(config.destinationGuid))));
        return new CPCSocialNetworkChangedMessage(config.guid, System.currentTimeMillis(), true, new ArrayList<>(List.of(user)),
                computers, usages, backupSetPlans, planDestinations);
    }

    /**
     * A server of the stand-in's cluster on loopback, under the name a device gave it; the one that holds the plan's
     * destination is the device's target.
     */
    private Computer server(long guid, String name, int port) {
        final Computer server = new Computer(guid);
        final Computer saved = computers().get(guid);
        server.setName(saved == null ? name : saved.getName());
        server.setAddress(AuthorityStandIn.HOST + ":" + port);
        server.setAuthorityGuid(config.guid);
        if (guid == config.holderGuid()) {
            server.setDestinationGuid(config.destinationGuid);
            server.setTarget(true);
            server.setAvailableTarget(true);
        }
        server.setUserId(config.userId);
        return server;
    }

    /**
     * Keeps the name the device gives the computer (a destination).
     */
    CPCSaveComputerResponseMessage save(long deviceGuid, CPCSaveComputerMessage request, Storage.Sender sender) throws IOException {
        final Computer computer = request.getComputer();
        computers().computeIfAbsent(computer.getGuid(), Computer::new).setName(computer.getName());
        log.info("{} named computer {} {}", deviceGuid, computer.getGuid(), computer.getName());
        pushed(deviceGuid, sender);
        return new CPCSaveComputerResponseMessage();
    }

    /**
     * Keeps the folder archive as a child computer of the device, a destination open to it.
     */
    CPCSaveChildComputerResponseMessage saveChild(long deviceGuid, CPCSaveChildComputerMessage request, Storage.Sender sender) throws IOException {
        final Computer child = new Computer(request.getChildGuid());
        child.setParentGuid(deviceGuid);
        child.setName(request.getName());
        child.setDeleted(request.isDeleted());
        child.setAvailableTarget(true);
        child.setUserId(config.userId);
        computers().put(child.getGuid(), child);
        log.info("{} saved child computer {} {}", deviceGuid, child.getGuid(), child.getName());
        pushed(deviceGuid, sender);
        return new CPCSaveChildComputerResponseMessage();
    }

    /**
     * Keeps the source's usage of the destination (or drops it when the source stops using it), when the stand-in keeps
     * both computers; otherwise answers an error.
     */
    CPCEstablishNetworkResponseMessage establish(long deviceGuid, CPCEstablishNetworkRequestMessage request, Storage.Sender sender)
            throws IOException {
        final CPCEstablishNetworkResponseMessage response = new CPCEstablishNetworkResponseMessage();
        final Computer target = computers().get(request.getDstGuid());
        if (!computers().containsKey(request.getSrcGuid()) || target == null) {
            log.info("{} asked to link unknown computers {} to {}", deviceGuid, request.getSrcGuid(), request.getDstGuid());
            response.addError(CPErrors.Import.INVALID_ARCHIVE);
            return response;
        }
        usages().removeIf(u -> u.getSourceGuid() == request.getSrcGuid() && u.getTargetGuid() == request.getDstGuid());
        if (request.isUsing()) {
            final TargetComputerUsage usage = new TargetComputerUsage(request.getSrcGuid(), request.getDstGuid());
            usage.setArchiveType(target.getDefaultArchiveType());
            usages().add(usage);
        }
        log.info("{} linked computer {} to {}: {}", deviceGuid, request.getSrcGuid(), request.getDstGuid(), request.isUsing());
        pushed(deviceGuid, sender);
        return response;
    }

    private void pushed(long deviceGuid, Storage.Sender sender) throws IOException {
        state.save();
        final CPCSocialNetworkChangedMessage network = of(deviceGuid);
        if (network != null) {
            sender.send(network);
        }
    }

    /**
     * The computers kept, by guid; a state file written before the stand-in kept them has none.
     */
    private Map<Long, Computer> computers() {
        if (state.computers == null) {
            state.computers = new HashMap<>();
        }
        return state.computers;
    }

    /**
     * The usages established; a state file written before the stand-in kept them has none.
     */
    private List<TargetComputerUsage> usages() {
        if (state.usages == null) {
            state.usages = new ArrayList<>();
        }
        return state.usages;
    }
}
