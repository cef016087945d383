// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.messaging.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The social network an authority gives this device: users, computers, who backs up to whom, and
 * which plans and destinations the backup sets use. A reset replaces what the device had.
 */
public class CPCSocialNetworkChangedMessage extends Message implements ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private long clusterGuid;
    private long socialNetworkDate;
    private boolean reset;
    private List<User> users = new ArrayList<>();
    private List<Computer> computers = new ArrayList<>();
    private List<TargetComputerUsage> targetComputerUsages = new ArrayList<>();
    private Map<Long, Long> backupSetIdPlanUids = new HashMap<>();
    private Map<Long, Set<Long>> planUidDestinationIds = new HashMap<>();

    public CPCSocialNetworkChangedMessage() {
    }

    public CPCSocialNetworkChangedMessage(long clusterGuid, long socialNetworkDate, boolean reset, List<User> users, List<Computer> computers,
            List<TargetComputerUsage> targetComputerUsages, Map<Long, Long> backupSetIdPlanUids, Map<Long, Set<Long>> planUidDestinationIds) {
        this.clusterGuid = clusterGuid;
        this.socialNetworkDate = socialNetworkDate;
        this.reset = reset;
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
        this.backupSetIdPlanUids = backupSetIdPlanUids;
        this.planUidDestinationIds = planUidDestinationIds;
    }

    public long getClusterGuid() {
        return clusterGuid;
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public boolean isReset() {
        return reset;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * The user with the id, or null.
     */
    public User getUser(int userId) {
        for (User u : users) {
            if (u.getUserId() == userId) {
                return u;
            }
        }
        return null;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public List<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    /** Plan uid by backup set id. */
    public Map<Long, Long> getBackupSetIdPlanUids() {
        return backupSetIdPlanUids;
    }

    /** Destination ids by plan uid. */
    public Map<Long, Set<Long>> getPlanUidDestinationIds() {
        return planUidDestinationIds;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[clusterGuid=" + clusterGuid + ", socialNetworkDate=" + socialNetworkDate + ", reset=" + reset
                + ", users=" + users.size() + ", computers=" + computers.size() + ", usages=" + targetComputerUsages.size() + "]";
    }
}
