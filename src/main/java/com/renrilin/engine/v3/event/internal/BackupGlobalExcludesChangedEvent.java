package com.renrilin.engine.v3.event.internal;

/**
 * The exclusions that apply to every plan have changed.
 */
public class BackupGlobalExcludesChangedEvent implements IV3EngineEvent {
}
