/*
 * Wraps a Computer and forwards identity, address and status queries to it, while holding backup
 * state of its own that is set at runtime: a manifest path, an allotted amount paired with a flag
 * for whether it covers all related computers, and an actual GUID. The key is the wrapped
 * computer's GUID as a decimal string. toString gathers both the wrapped values and this runtime
 * state into one line.
 */
package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.backup.identity.IBackupIdentity;

import java.io.Serializable;
import java.util.Properties;

public class BackupComputer implements IBackupIdentity, IComputer, Serializable {
    private static final long serialVersionUID = 7635643737652531579L;
    /**
     * Every delegating getter dereferences this, so a null computer makes each of them throw
     * NullPointerException.
     */
    private final Computer computer;
    // not final because they are set at runtime
    private String manifestPath;
    /**
     * Stays 0 until setAllotted is called. It is always written together with
     * allottedForAllRelated.
     */
    private long allotted = 0L;
    private boolean allottedForAllRelated;
    /**
     * Null until setActualGuid is called. getSourceGuid returns it, not getGuid().
     */
    private Long actualGuid;

    public BackupComputer(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    /**
     * Concatenating with an empty string turns the long into its decimal form, so a guid of 42
     * gives the key "42".
     */
    public String getKey() {
        return "" + getGuid();
    }

    /**
     * For a non-child this just mirrors computer.isSource(). A child that is a target reports true
     * from both isSource() and isTarget().
     */
    public boolean isSource() {
        boolean using;
        // a child computer counts as a source when it is a target
        if (computer.isChild()) {
            using = computer.isTarget();
        } else {
            using = computer.isSource();
        }

        return using;
    }

    public boolean isTarget() {
        return computer.isTarget();
    }

    public long getAllotted() {
        return allotted;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    /**
     * The amount and the all-related flag are set in one call, so the flag always describes the
     * latest amount.
     */
    public void setAllotted(long allotted, boolean allRelated) {
        this.allotted = allotted;
        this.allottedForAllRelated = allRelated;
    }

    public boolean isAllottedForAllRelated() {
        return allottedForAllRelated;
    }

    public void setManifestPath(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    /*
     * wrappers around the Computer
     */

    @Override
    public long getGuid() {
        return computer.getGuid();
    }

    public Long getParentGuid() {
        return computer.getParentGuid();
    }

    public boolean isChild() {
        return computer.isChild();
    }

    public String getAddress() {
        return computer.getAddress();
    }

    public String getFullAddress() {
        return computer.getFullAddress();
    }

    public int getPort() {
        return computer.getPort();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // hashCode() is not overridden in this class, so the value after "@" tells instances apart
        // even when they share a guid.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("guid=").append(this.getGuid());
        Long parentGuid = getParentGuid();
        // Top-level computers have no parent, so the parentGuid entry is left out for them.
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        buffer.append(", name=").append(getName());
        buffer.append(", osHostname=").append(getOsHostname());
        buffer.append(", userId=").append(getUserId());
        buffer.append(", target=").append(isTarget());
        buffer.append(", isAvailableTarget=").append(isAvailableTarget());
        buffer.append(", source=").append(isSource());
        buffer.append(", manifestPath=").append(this.getManifestPath());
        buffer.append(", allotted=").append(this.getAllotted());
        buffer.append(", allottedForAllRelated=").append(this.isAllottedForAllRelated());
        buffer.append(" ]");
        return buffer.toString();
    }

    public String getName() {
        return computer.getName();
    }

    public String getOsHostname() {
        return computer.getOsHostname();
    }

    public Properties getProperties() {
        return computer.getProperties();
    }

    public int getUserId() {
        return computer.getUserId();
    }

    public boolean isAvailableTarget() {
        return computer.isAvailableTarget();
    }

    public boolean isConnected() {
        return computer.isConnected();
    }

    public boolean isServer() {
        return computer.isServer();
    }

    public boolean isDeleted() {
        return computer.isDeleted();
    }

    @Override
    public boolean isCpc() {
        return computer.isCpc();
    }

    public boolean isOwn() {
        return computer.isOwn();
    }

    public boolean isSelf() {
        return computer.isSelf();
    }

    /**
     * Returns whatever was last passed to setActualGuid, or null if it was never set.
     */
    public Long getSourceGuid() {
        return actualGuid;
    }

    public void setActualGuid(Long actualGuid) {
        this.actualGuid = actualGuid;
    }

}
