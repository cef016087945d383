/*
 * Subclasses the service battery block event and adds the V3 marker interface, passing source and
 * blocked flag straight to the parent unchanged.
 */
package com.renrilin.engine.v3.event.internal;

import com.ixlatra.service.event.BatteryBlockChangedEvent;

public class BatteryBlockV3ChangedEvent extends BatteryBlockChangedEvent implements IV3EngineEvent {

    private static final long serialVersionUID = -6354854885457956733L;

    public BatteryBlockV3ChangedEvent(Object source, boolean blocked) {
        super(source, blocked);
    }
}
