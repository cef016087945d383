package com.renrilin.engine.v3.event.internal;

/**
 * Event that is used to signal the desired traffic limit in bytes per second.
 */
public class V3TrafficShapingEvent implements IV3EngineEvent {

    private final long bytesPerSecond;

    /**
     * Stored as given; zero or negative values are not rejected here.
     */
    public V3TrafficShapingEvent(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public long getBytesPerSecond() {
        return bytesPerSecond;
    }
}
