package com.renrilin.engine.v3.event.internal;

/**
 * Signals that the battery percent has changed.
 */
public class BatteryPercentChangedEvent implements IV3EngineEvent {
}
