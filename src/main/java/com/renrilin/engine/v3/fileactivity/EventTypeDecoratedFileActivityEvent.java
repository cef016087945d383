/*
 * Extends a file activity event with a FileActivityEventType that is set once at construction.
 * Equality and hashing are inherited from FileActivityEvent, so the event type plays no part in
 * them.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.transport.FileType;

/**
 * A {@link FileActivityEvent} that also carries its {@link FileActivityEventType}.
 */
public class EventTypeDecoratedFileActivityEvent extends FileActivityEvent {
  private final FileActivityEventType eventType;

  public EventTypeDecoratedFileActivityEvent(String path, FileType fileType, long lastMod, long len, boolean isDeletedEvent,
      FileActivityEventType eventType) {
    super(path, fileType, lastMod, len, isDeletedEvent);
    this.eventType = eventType;
  }
  
  public FileActivityEventType getEventType() {
    return eventType;
  }
}
