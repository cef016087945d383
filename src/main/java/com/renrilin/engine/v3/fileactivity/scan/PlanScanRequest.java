/*
 * Pairs the plan being scanned with its LFV traversal flag. The package-private planData field is
 * read directly by the scan work and its callback.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.plan.PlanData;

public class PlanScanRequest {
	final PlanData planData;
	private final boolean shouldTraverseLFV;

	public PlanScanRequest(PlanData planData, boolean shouldTraverseLFV) {
		this.planData = planData;
		this.shouldTraverseLFV = shouldTraverseLFV;
	}

	@Override
	public String toString() {
		return "PlanScanRequest [planData=" + planData + ", shouldTraverseLFV=" + shouldTraverseLFV + "]";
	}
}
