// Stand-in for the vendor's plan library class, written from its callers.
package com.renrilin.plan;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.keys.PlanUid;

/** Hands out how a plan's archive is encrypted. */
public interface IPlanArchiveSpecProvider {

    PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException;

    SecurityKeyType getSecurityKeyType(PlanUid planUid) throws InvalidPlanArchiveSpecException;
}
