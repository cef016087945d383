// Stand-in for the vendor's plan library class, written from its callers.
package com.renrilin.plan;

/** The archive spec of a plan can't be made, e.g. the data key is missing. */
public class InvalidPlanArchiveSpecException extends Exception {

    public InvalidPlanArchiveSpecException(String message) {
        super(message);
    }
}
