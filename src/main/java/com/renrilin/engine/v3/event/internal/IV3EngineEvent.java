package com.renrilin.engine.v3.event.internal;

/**
 * Internal marker interface that identifies a subset of internal V3 engine events.
 */
public interface IV3EngineEvent {}
