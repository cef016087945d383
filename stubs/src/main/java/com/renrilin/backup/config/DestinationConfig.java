// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

/** A destination of a backup set; removed marks it for removal in an update. */
public class DestinationConfig {

    private long id;
    private boolean removed;
    private boolean locked;

    public long getId() {
        return id;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DestinationConfig && ((DestinationConfig) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "DestinationConfig[id=" + id + ", removed=" + removed + ", locked=" + locked + "]";
    }
}
