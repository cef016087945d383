// Stand-in for the vendor's macOS I/O policy binding: setiopolicy(3) is not available here, so reading or setting the policy fails.
package com.renrilin.os.mac.io;

public final class IOPolicy {

    private static final IOPolicy INSTANCE = new IOPolicy();

    private IOPolicy() {
    }

    public static IOPolicy getInstance() {
        return INSTANCE;
    }

    public void setIoPolicy(MacIOPriority priority) {
        throw new UnsupportedOperationException("macOS I/O policy is not available");
    }

    public MacIOPriority getIoPolicy() {
        throw new UnsupportedOperationException("macOS I/O policy is not available");
    }
}
