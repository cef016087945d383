// Stand-in for the vendor's plan library class, written from its callers.
package com.renrilin.plan;

/** Marks the objects that identify a plan. */
public interface PlanIdentifier {
}
