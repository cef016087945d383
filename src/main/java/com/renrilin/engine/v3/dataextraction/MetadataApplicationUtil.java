/*
 * Turns platform metadata into the create time, change time and owner for a processed-file
 * builder. getMetadata picks the two times according to the concrete metadata class, drops
 * non-positive values, and looks up the owner separately through the file utility. applyMetadata
 * first sets last-modified from the file itself, then copies getMetadata's result onto the
 * builder.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.metadata.LinuxMetadataV2;
import com.renrilin.os.mac.metadata.MacMetadataV3;
import com.renrilin.os.mac.metadata.MacMetadataV4;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.win.metadata.WindowsMetadataV3;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.Optional;

public class MetadataApplicationUtil {
    private static final Logger log = LoggerFactory.getLogger(MetadataApplicationUtil.class);

    static void applyMetadata(
            ProcessedFile.Builder builder, File file, FileUtilityService fileUtility, AMetadata metadata) {
        // The last mod is always read directly from the file rather than from the metadata.
        builder.lastMod(fileUtility.getScrubbedLastModified(file));

        MetadataDto metadataDto = getMetadata(file, fileUtility, metadata);
        builder.createTime(metadataDto.getCreateTime());
        builder.changeTime(metadataDto.getChangeTime());
        builder.owner(metadataDto.getOwner());
    }

    public static MetadataDto getMetadata(File file, FileUtilityService fileUtility, AMetadata metadata) {
        MetadataDto metadataDto = new MetadataDto();
        // This returns before the owner lookup, so null metadata also leaves the owner null, even
        // when the file has an owner on disk.
        if (metadata == null) {
            return metadataDto;
        }

        // Metadata of any class not matched below leaves both times null. Linux metadata supplies
        // only a change time, so its create time stays null.
        Long createTime = null;
        Long changeTime = null;
        if (metadata instanceof MacMetadataV3 mmd) {
            createTime = mmd.getCreateDate();
            changeTime = mmd.getAttributeModDate();
        } else if (metadata instanceof MacMetadataV4 mmd) {
            createTime = mmd.getCreationDate();
            changeTime = mmd.getAttributeModificationDate();
        } else if (metadata instanceof WindowsMetadataV3 wmd) {
            createTime = wmd.getCreateDate();
            changeTime = wmd.getChangeDate();
        } else if (metadata instanceof LinuxMetadataV2 lmd) {
            changeTime = lmd.getCTime();
        }

        // Non-positive times are treated as unknown
        metadataDto.setChangeTime(changeTime == null || changeTime > 0 ? changeTime : null);
        // For example, 0 or -1 becomes null while 5 is kept; a null input stays null.
        metadataDto.setCreateTime(createTime == null || createTime > 0 ? createTime : null);
        // The owner is looked up even when neither time was found.
        metadataDto.setOwner(getOwner(file, fileUtility).orElse(null));
        return metadataDto;
    }

    /**
     * Any failure, including a Throwable, is logged and turned into an empty Optional, so an owner
     * lookup never aborts metadata gathering. An invalid path logs at debug level, and anything
     * else logs at warn level.
     */
    static Optional<String> getOwner(File file, FileUtilityService fileUtility) {
        try {
            return fileUtility.getOwner(file.toPath());
        } catch (InvalidPathException e) {
            log.debug("Unable to determine owner (invalid path) for path={}", file);
        } catch (Throwable t) {
            log.warn("Unexpected problem determining owner for path={}", t, file);
        }
        return Optional.empty();
    }

    /**
     * A plain mutable holder in which every field may be null, meaning that the value is unknown.
     */
    public static class MetadataDto  {
        private Long createTime;
        private Long changeTime;
        private String owner;

        public Long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        public Long getChangeTime() {
            return changeTime;
        }

        public void setChangeTime(Long changeTime) {
            this.changeTime = changeTime;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }
    }
}
