// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.jobmanager;

/** The id of a job a destination runs for us, e.g. an archive search. */
public class JobId {

    private final int id;

    public JobId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && ((JobId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "JobId[" + id + "]";
    }
}
