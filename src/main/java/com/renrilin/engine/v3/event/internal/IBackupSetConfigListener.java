/*
 * Listener contract with one handleEvent overload per kind of backup set configuration change,
 * each paired with the uid of the affected plan. Implementers must handle all five, and Java
 * chooses the overload from the static type of the event argument.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.keys.PlanUid;

public interface IBackupSetConfigListener {

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent e, PlanUid planUid);

    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent e, PlanUid planUid);

    public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent e, PlanUid planUid);

    public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent e, PlanUid planUid);

    public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent e, PlanUid planUid);

}
