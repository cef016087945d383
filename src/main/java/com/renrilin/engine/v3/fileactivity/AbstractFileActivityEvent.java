/*
 * Base record of a file activity event, holding the path, file type, modification time and length.
 * The type is left non-final so subclasses can overwrite it after construction. Directories are
 * normalized to length zero.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;

public abstract class AbstractFileActivityEvent {
  private static final Logger log = LoggerFactory.getLogger(AbstractFileActivityEvent.class);

  final String filePath;
  FileType fileType;
  final long lastMod;
  final long length;

  public AbstractFileActivityEvent(String filePath, FileType fileType, long lastMod, long length) {
    this.filePath = filePath;
    this.fileType = fileType;
    this.lastMod = lastMod;
    // Here a directory's non-zero length is logged with a debug stack and then dropped, so a
    // length of 4096 is stored as 0. A null fileType takes the else branch and keeps the given
    // length.
    if (FileType.DIR.equals(fileType)) {
      if (length != 0) {
        log.infoWithDebugStack("Directory {} reported with non-zero length={}", new DebugRuntimeException(), filePath,
            length);
      }
      this.length = 0;
    } else {
      this.length = length;
    }
  }

  public String getFilePath() {
    return this.filePath;
  }

  public FileType getFileType() {
    return this.fileType;
  }

  public long getLastMod() {
    return this.lastMod;
  }

  public long getLength() {
    return this.length;
  }
}
