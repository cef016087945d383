/*
 * Value that pairs a flag saying whether the V3 engine is enabled for backup with a set of backup
 * plan ids. equals and hashCode compare both fields, which are package-private so that code in the
 * same package reads them directly.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.keys.PlanUid;

import java.util.Objects;
import java.util.Set;

public class LFVPruningData {
  /**
   * The set is stored as given, not copied, so later changes to it by the caller show through and
   * change equals and hashCode.
   */
  public LFVPruningData(boolean v3EnabledForBackup,
                        Set<PlanUid> allBackupPlans) {
    this.v3EnabledForBackup = v3EnabledForBackup;
    this.allBackupPlans = allBackupPlans;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LFVPruningData that = (LFVPruningData) o;
    return v3EnabledForBackup == that.v3EnabledForBackup &&
      Objects.equals(allBackupPlans, that.allBackupPlans);
  }

  @Override
  public int hashCode() {
    return Objects.hash(v3EnabledForBackup, allBackupPlans);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("LFVPruningData{");
    sb.append(", v3EnabledForBackup=").append(v3EnabledForBackup);
    sb.append(", allBackupPlans=").append(allBackupPlans);
    sb.append('}');
    return sb.toString();
  }

  //whether the V3 engine is enabled for backup
  final boolean v3EnabledForBackup;

  //all the backup plans
  final Set<PlanUid> allBackupPlans;
}
