package com.renrilin.engine.v3.settings;

import com.renrilin.event.IEvent;

/**
 * The network rate limit the backup should keep to, in bytes per second (0 for no limit).
 */
public class TrafficShapingEvent implements IEvent {

    private final long bytesPerSecond;

    public TrafficShapingEvent(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public long getBytesPerSecond() {
        return bytesPerSecond;
    }

    @Override
    public String toString() {
        return "TrafficShapingEvent[bytesPerSecond=" + bytesPerSecond + "]";
    }
}
