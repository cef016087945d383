// Stand-in for the vendor's Windows process API binding: not available here, so setting the priority fails.
package com.renrilin.os.win.process;

public class ProcessThreadsApi {

    public enum PriorityClass {
        NORMAL_PRIORITY_CLASS
    }

    public void setPriorityBoost(boolean enabled) {
        throw new UnsupportedOperationException("Windows process priority is not available");
    }

    public void setPriorityClass(PriorityClass priorityClass) {
        throw new UnsupportedOperationException("Windows process priority is not available");
    }
}
