package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;
import com.google.protobuf.ByteString;

import java.io.IOException;

/**
 * Contains the current and relevant data about a file activity event.
 */
public class FileActivityEvent extends AbstractFileActivityEvent {
  private static final Logger log = LoggerFactory.getLogger(FileActivityEvent.class);
  
  /**
   * Whether this event represents a deleted file.
   */
  boolean isDeletedEvent;

  /**
   * The metadata checksum for the file.
   * 
   * <p>
   * NOTE: this can be null until {@link #updateAndGetMetadataChecksum()} is called.
   */
  private MetadataChecksum metadataChecksum;

  /**
   * Each event creates its own instance; protected so that subclasses can replace it.
   */
  protected FileUtilityService fileUtilityService = new FileUtilityService();

  public FileActivityEvent(String filePath, FileType fileType, long lastMod, long length) {
    this(filePath, fileType, lastMod, length, false);
  }

  public FileActivityEvent(String filePath, FileType fileType, long lastMod, long length, boolean isDeletedEvent) {
    super(filePath, fileType, lastMod, length);
    this.isDeletedEvent = isDeletedEvent;
  }

  /**
   * Copies the stored checksum, so metadataChecksum may be non-null from the start.
   */
  public FileActivityEvent(String filePath, LocalFile localFile) {
    super(filePath, localFile.getFileType(), localFile.getLastModified(), localFile.getLength());
    this.isDeletedEvent = localFile.isDeletedEvent();
    this.metadataChecksum = localFile.getMetadataChecksum();
  }

  /**
   * Update and return the metadata checksum source bytes for the file, creating an empty checksum first if there is none.
   * 
   * @return the metadata checksum source bytes.
   * @throws IOException file could not be found locally.
   */
  public ByteString updateAndGetMetadataChecksum() throws IOException {
    // Creates an empty checksum on first use, so the update always has something to fill from the
    // file on disk.
    if (metadataChecksum == null) {
      metadataChecksum = new MetadataChecksum(ByteString.EMPTY);
    }

    // Reads the file at filePath now; throws IOException if it is not found locally.
    return metadataChecksum.updateAndGetSourceBytes(fileUtilityService.newFile(filePath));
  }

  public boolean isDeletedEvent() {
    return isDeletedEvent;
  }

  /**
   * Create a new PathV3 using the given planUid.
   * 
   * @param planUid the plan uid
   * @return a PathV3 representing this event.
   */
  PathV3 getPath(PlanUid planUid) {
    // The directory flag comes from the current fileType, so a later type change gives a different
    // path.
    return new PathV3(getFilePath(), planUid, getFileType().isDirectory(), true);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("FileActivityEvent [filePath=");
    builder.append(filePath);
    builder.append(", fileType=");
    builder.append(fileType);
    builder.append(", length=");
    builder.append(length);
    builder.append(", lastMod=");
    builder.append(lastMod);
    builder.append(", isDeletedEvent=");
    builder.append(isDeletedEvent);
    builder.append("]");
    return builder.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
    result = prime * result + ((fileType == null) ? 0 : fileType.hashCode());
    result = prime * result + (int) (lastMod ^ (lastMod >>> 32));
    result = prime * result + (int) (length ^ (length >>> 32));
    // The deleted flag is part of the hash, matching equals; true maps to 0 and false to 1.
    result = prime * result + (isDeletedEvent ? 0 : 1);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses instanceof, so a subclass instance can equal a plain FileActivityEvent with the same
    // five fields; subclass fields are ignored.
    if (!(obj instanceof FileActivityEvent))
      return false;
    FileActivityEvent other = (FileActivityEvent) obj;
    if (filePath == null) {
      if (other.filePath != null)
        return false;
    } else if (!filePath.equals(other.filePath))
      return false;
    if (fileType != other.fileType)
      return false;
    if (lastMod != other.lastMod)
      return false;
    if (length != other.length)
      return false;
    if (isDeletedEvent != other.isDeletedEvent)
      return false;
    return true;
  }
}
