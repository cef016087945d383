package com.renrilin.engine.v3.fileactivity;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.os.file.FileStat;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Pair;
import com.renrilin.utils.Time;

import java.io.File;

/**
 * Extends {@link FileActivityEvent} with the current on-disk state of the file and its selection and exclusion status.
 * <p>
 * USE WITH CAUTION:
 * <ul>
 * <li>This class uses an expensive call to getFileStat, please use for lower throughput operations only.
 * <li>This class keeps the event's Path; it is not updated when the selection rules change.
 * </ul>
 */
public class BackupFileActivityEvent extends FileActivityEvent {
  final PathV3 eventPath;
  final boolean isExcluded;
  final boolean isSelected;

  public BackupFileActivityEvent(PlanUid planUid, FileActivityEvent originalEvent, FileUtilityService fileUtilityService,
      PathSelectionRules pathSelectionRules) {
    // The deleted flag and type passed here come from the original event and are overwritten below
    // from the file's state on disk.
    super(originalEvent.filePath, originalEvent.fileType, originalEvent.lastMod, originalEvent.length,
        originalEvent.isDeletedEvent());

    // potentially require extra checks to see if file is symlink
    Pair<Boolean, FileType> fileStatInfo = getFileStatInfo(originalEvent, fileUtilityService, pathSelectionRules);
    // These two assignments must come before getPath, which reads getFileType().isDirectory(); a
    // symlink turned into DIR then yields a directory path.
    this.isDeletedEvent = fileStatInfo.getOne();
    this.fileType = fileStatInfo.getTwo();
    this.eventPath = super.getPath(planUid);
    // The selection and exclusion checks both use this path, so they see the corrected type.
    this.isSelected = pathSelectionRules.isSelectedOrParent(eventPath);
    this.isExcluded = pathSelectionRules.isExcluded(eventPath, true);
  }

  /**
   * Used only by the builder: no disk access, and every flag is taken as given.
   */
  private BackupFileActivityEvent(PlanUid planUid, boolean isExcluded, boolean isSelected, boolean isDeleted,
      String filePath, FileType fileType, long lastMod, long length) {
    super(filePath, fileType, lastMod, length, isDeleted);
    this.eventPath = super.getPath(planUid);
    this.isSelected = isSelected;
    this.isExcluded = isExcluded;
  }

  public PathV3 getPath() {
    return this.eventPath;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public boolean isExcluded() {
    return isExcluded;
  }

  /**
   * Using {@link FileUtilityService}, determines if the file exists or not, then the {@link FileType}; a symlink that
   * contains a selected path is treated as a directory.
   * 
   * @param originalEvent the originating event
   * @return is deleted and file type
   */
  private static Pair<Boolean, FileType> getFileStatInfo(FileActivityEvent originalEvent,
      FileUtilityService fileUtilityService, PathSelectionRules pathSelectionRules) {
    File asFile = fileUtilityService.newFile(originalEvent.filePath);
    // A file that no longer exists is treated as deleted, whatever the original event said.
    var isDeletedEvent = !fileUtilityService.fileActuallyExists(asFile);
    FileType fileType;

    if (isDeletedEvent) {
      // No stat is possible for a missing file, so the reported type is kept.
      fileType = originalEvent.fileType;
    } else {
      FileStat fileStat = fileUtilityService.getFileStat(asFile);
      fileType = FileType.fromByte(fileStat.getFileType());
    }

    // A symlink whose path contains a selected path becomes DIR, so the selected content reached
    // through it is handled as a directory.
    if (fileType.isSymlink()) {
      var asPath = new PathV3(asFile, true);

      // O(number of selected paths)
      for (Path path : pathSelectionRules.getAllSelectedPaths()) {
        if (asPath.contains(path)) {
          // the first selected path inside the symlink is enough
          fileType = FileType.DIR;
          break;
        }
      }
    }

    return Pair.of(isDeletedEvent, fileType);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BackupReadyFileActivityEvent [filePath=");
    builder.append(filePath);
    builder.append(", fileType=");
    builder.append(fileType);
    builder.append(", length=");
    builder.append(length);
    builder.append(", lastMod=");
    builder.append(lastMod);
    builder.append(", isDeletedEvent=");
    builder.append(isDeletedEvent);
    builder.append(", isSelected=");
    builder.append(isSelected);
    builder.append(", isExcluded=");
    builder.append(isExcluded);
    builder.append("]");
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Delegates to FileActivityEvent, so eventPath, isSelected and isExcluded never affect
    // equality or hashing.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Builds events without touching the disk. Defaults: plan 0, selected, not excluded, not
   * deleted, a FILE of length 42.
   */
  public static class BackupReadyFileActivityEventBuilder {
    private PlanUid planUid;
    private boolean isExcluded;
    private boolean isSelected;
    private boolean isDeleted;
    private String filePath;
    private FileType fileType;
    private long lastMod;
    private long length;

    public BackupReadyFileActivityEventBuilder() {
      // some sane defaults
      this.planUid = PlanUid.of(0);
      this.isExcluded = false;
      this.isSelected = true;
      this.isDeleted = false;
      this.filePath = "/file.txt";
      this.fileType = FileType.FILE;
      // The default lastMod is the time the builder was created, not the time build() is called.
      this.lastMod = Time.getNowInMillis();
      this.length = 42;
    }

    public BackupReadyFileActivityEventBuilder planUid(PlanUid planUid) {
      this.planUid = planUid;
      return this;
    }

    public BackupReadyFileActivityEventBuilder isExcluded(boolean isExcluded) {
      this.isExcluded = isExcluded;
      return this;
    }

    public BackupReadyFileActivityEventBuilder isSelected(boolean isSelected) {
      this.isSelected = isSelected;
      return this;
    }

    public BackupReadyFileActivityEventBuilder isDeleted(boolean isDeleted) {
      this.isDeleted = isDeleted;
      return this;
    }

    public BackupReadyFileActivityEventBuilder filePath(String filePath) {
      this.filePath = filePath;
      return this;
    }

    public BackupReadyFileActivityEventBuilder fileType(FileType fileType) {
      this.fileType = fileType;
      return this;
    }

    public BackupReadyFileActivityEventBuilder lastMod(long lastMod) {
      this.lastMod = lastMod;
      return this;
    }

    public BackupReadyFileActivityEventBuilder length(long length) {
      this.length = length;
      return this;
    }

    public BackupFileActivityEvent build() {
      return new BackupFileActivityEvent(this.planUid, this.isExcluded, this.isSelected, this.isDeleted, this.filePath,
          this.fileType, this.lastMod, this.length);
    }
  }
}
