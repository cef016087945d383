/*
 * Lists the six kinds of file activity an event can be classified as.
 */
package com.renrilin.engine.v3.fileactivity;

public enum FileActivityEventType {
  CREATED(),
  MODIFIED(),
  DELETED(),
  UNCHANGED(),
  UNSUPPORTED(),
  TRANSIENT();
}
