package com.ixlatra.common;

import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * That a source computer backs up to a target computer: the destination, the archive type and
 * hash strategy, the plans, and the mount info of the target.
 */
public class TargetComputerUsage implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(TargetComputerUsage.class);

    private final long sourceGuid;
    private long targetGuid;
    private Long destinationGuid;
    private ArchiveType archiveType = ArchiveType.ARCHIVE_V3;
    private int archiveHashStrategyVersion;
    private List<TargetComputerUsagePlan> plans = new ArrayList<>();
    private MountVersionTx mountVersionTx;
    private Computer mountPeerOverride;

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public Long getDestinationGuid() {
        return destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    public ArchiveType getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(ArchiveType archiveType) {
        this.archiveType = archiveType;
    }

    public int getArchiveHashStrategyVersion() {
        return archiveHashStrategyVersion;
    }

    public List<TargetComputerUsagePlan> getPlans() {
        return plans;
    }

    public void setPlans(List<TargetComputerUsagePlan> plans) {
        this.plans = plans == null ? new ArrayList<>() : new ArrayList<>(plans);
    }

    public void setPlans(TargetComputerUsagePlan[] plans) {
        setPlans(Arrays.asList(plans));
    }

    public Set<PlanUid> getPlanUids() {
        final Set<PlanUid> out = new LinkedHashSet<>();
        for (TargetComputerUsagePlan p : plans) {
            out.add(p.getPlanUid());
        }
        return out;
    }

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public Computer getMountPeerOverride() {
        return mountPeerOverride;
    }

    public void setMountPeerOverride(Computer mountPeerOverride) {
        this.mountPeerOverride = mountPeerOverride;
    }

    public void log() {
        log.info("  {}", this);
    }

    @Override
    public String toString() {
        return "TargetComputerUsage[source=" + sourceGuid + ", target=" + targetGuid + ", destination=" + destinationGuid + ", archiveType="
                + archiveType + ", hashStrategy=" + archiveHashStrategyVersion + ", mountVersionTx=" + mountVersionTx + ", plans=" + plans + "]";
    }
}
