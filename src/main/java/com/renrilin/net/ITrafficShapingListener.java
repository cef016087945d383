package com.renrilin.net;

import com.renrilin.engine.v3.settings.TrafficShapingEvent;

/**
 * Told when the upload rate limit changes.
 */
public interface ITrafficShapingListener {

    void handleEvent(TrafficShapingEvent event);
}
