package com.renrilin.bandwidth;

/**
 * A network transfer rate, held in bytes per second; 0 means unlimited.
 */
public final class BandwidthRate {

    private static final BandwidthRate UNLIMITED = new BandwidthRate(0);

    private final long bytesPerSecond;

    private BandwidthRate(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public static BandwidthRate unlimited() {
        return UNLIMITED;
    }

    public static BandwidthRate inBytesPerSecond(long bytesPerSecond) {
        return new BandwidthRate(bytesPerSecond);
    }

    /**
     * One kilobyte is 1024 bytes.
     */
    public static BandwidthRate inKiloBytesPerSecond(float kiloBytesPerSecond) {
        return new BandwidthRate((long) (kiloBytesPerSecond * 1024));
    }

    /**
     * One kilobit is 1000 bits, that is 125 bytes.
     */
    public static BandwidthRate inKiloBitsPerSecond(float kiloBitsPerSecond) {
        return new BandwidthRate((long) (kiloBitsPerSecond * 125));
    }

    public long asBytesPerSecond() {
        return bytesPerSecond;
    }

    public long asBitsPerSecond() {
        return bytesPerSecond * 8;
    }

    @Override
    public String toString() {
        return bytesPerSecond == 0 ? "BandwidthRate[unlimited]" : "BandwidthRate[" + bytesPerSecond + " B/s]";
    }
}
