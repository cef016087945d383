/*
 * Applies mount info from a new usage onto the stored usage for the same source and target. When
 * the mount override is a different node from the target computer's node, it re-points the stored
 * target computer at the override's address, public address, transport key and guid. Usages of
 * that target held by other sources are moved to the original node guid. If any were moved, an
 * unchanged copy of the computer is added back under that guid as a restore server that is not a
 * target. Any exception is logged and swallowed.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class AdjustMountInfoCmd {

    private static final Logger log = LoggerFactory.getLogger(AdjustMountInfoCmd.class, "AdjustMountInfoCmd:: ");

    private final ServiceModel myModel;
    private final TargetComputerUsage newUsage;

    public AdjustMountInfoCmd(ServiceModel myCompleteModel, final TargetComputerUsage newUsage) {
        myModel = myCompleteModel;
        this.newUsage = newUsage;
    }

    public void execute() {
        final var social = myModel.getSocial();

        try {
            log.info("START, newUsage={}", this.newUsage);

            final var sourceGuid = this.newUsage.getSourceGuid();
            final var targetGuid = this.newUsage.getTargetGuid();

            // The stored usage is the one that gets changed; the passed usage only supplies the
            // mount fields. Nothing happens if no stored usage exists.
            final var usage = social.getTargetComputerUsage(sourceGuid, targetGuid);
            if (usage == null) {
                log.info("Original usage NOT FOUND!");
                return;
            }
            final MountVersionTx mountVersionTx = this.newUsage.getMountVersionTx();
            final Computer overrideComputer = this.newUsage.getMountPeerOverride();
            usage.setMountVersionTx(mountVersionTx);
            usage.setMountPeerOverride(overrideComputer);

            log.info("Resetting social network date.");
            // This reset happens before the target computer lookup, so it takes effect even when
            // the later steps stop early.
            social.setSocialNetworkDate(0L);

            final var computer = social.getComputer(this.newUsage.getTargetGuid());
            if (computer == null) {
                log.info("Target computer NOT FOUND!");
                return;
            }
            final var originalNodeGuid = computer.getNodeGuid();
            if (originalNodeGuid == null) {
                // can't do anything
                return;
            }

            if (overrideComputer.getGuid() != originalNodeGuid.longValue()) {
                // point the original computer at the mount override, keeping a copy of the original
                final Computer copy = (Computer) Serializer.copy(computer);
                computer.setAddress(overrideComputer.getFullAddress());
                computer.setPublicAddress(overrideComputer.getPublicAddress());
                computer.setTransportPublicKey(overrideComputer.getTransportPublicKey());
                computer.setNodeGuid(overrideComputer.getGuid());

                // move usages of this computer by other sources over to the original node
                boolean foundOthers = false;
                for (final TargetComputerUsage otherUsage : social.getTargetComputerUsages()) {
                    if (otherUsage.getSourceGuid() != sourceGuid && otherUsage.getTargetGuid() == targetGuid) {
                        foundOthers = true;
                        otherUsage.setTargetGuid(originalNodeGuid);
                    }
                }

                // When no other source's usage was moved, no copy is added back.
                if (foundOthers) {
                    // add original computer back in as a special restore computer
                    copy.setGuid(originalNodeGuid);
                    copy.setRestoreServer(true);
                    copy.setAvailableTarget(false);
                    copy.setTarget(false);
                    log.info("Adding special restore server. {}", copy);
                    social.addSpecialComputer(copy);
                }
            } else {
                log.info("Original node is the same as the override. Done.");
            }
        } catch (final Exception e) {
            log.warn("Problem adjusting for mount info!", e);
        } finally {
            log.info("DONE");
        }
    }

}
