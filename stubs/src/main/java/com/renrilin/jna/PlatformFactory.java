// Stand-in for the vendor's native platform factory, written from its callers.
package com.renrilin.jna;

public final class PlatformFactory {

    private PlatformFactory() {
    }

    public static DarwinPlatform getDarwinPlatform() {
        return new DarwinPlatform();
    }
}
