package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.engine.v3.fileactivity.queue.IStringKeyedPriorityQueueItem;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an item on the queue for consuming backup changes.
 *
 * Priority rules:
 * 1) All folders are ordered by path before files 2) Files modified in the recent period (7 days by default) are
 * preferred over files modified before it. 3) Files of a recent modification date are prioritized first by length in
 * ascending order. If the lengths are equal, then path ascending. 4) Files of an older modification date are
 * prioritized first by length in ascending order. If the lengths are equal, then path ascending. 5) Path ascending is
 * used for anything where two different items are in the same category (lastModified) and are the same length.
 *
 */
@PropertyContainer
public class FileActivityQueuePriorityItem implements IStringKeyedPriorityQueueItem<FileActivityQueuePriorityItem> {

    /**
     * The value is read on every comparison, so a change takes effect at the next compareTo call
     * without a restart.
     */
    @Property(name = "c42.engine.v3.file.activity.queue.days.to.consider.file.modification.recent", defaultValue = "7",
        requiresRestart = false)
    @PropertyDescription("The number of days since the last modification of a file that the file is considered recently modified.")
    private static final TimeProperty DAYS_TO_CONSIDER_RECENT = TimeProperty.create(TimeUnit.DAYS);

    private final String path;
    private final long length;
    private final long lastModified;
    private final boolean isFolder;

    /**
     * Path must be non-null. lastModified is compared against Time.getNowInMillis, so it is
     * expected in epoch milliseconds.
     */
    public FileActivityQueuePriorityItem(@NotNull String path, long length, long lastModified, boolean isFolder) {
        this.path = Preconditions.checkNotNull(path);
        this.length = length;
        this.lastModified = lastModified;
        this.isFolder = isFolder;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isFolder() {
        return isFolder;
    }

    /**
     * Queue items are keyed by path alone, while equals and hashCode use all four fields.
     */
    @Override
    public String getKey() {
        return path;
    }

    @Override
    public String toString() {
        return "FileActivityQueuePriorityItem [path=" + getPath() + ", length=" + getLength() + ", lastModified="
                + getLastModified() + ", isFolder=" + isFolder() + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, length, lastModified, isFolder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FileActivityQueuePriorityItem that = (FileActivityQueuePriorityItem) o;

        return length == that.length
            && lastModified == that.lastModified
            && isFolder == that.isFolder
            && path.equals(that.path);
    }

    @Override
    public int compareTo(@NotNull FileActivityQueuePriorityItem o) {
        // Equal items return 0 before any category test.
        if (this.equals(Preconditions.checkNotNull(o))) {
            return 0;
        }

        if (isFolder) {
            if (!o.isFolder) {
                // folders go first
                return -1;
            }
            // both are folders, order by path (we can get equal paths)
            return path.compareTo(o.path);
        } else if (o.isFolder) {
            // files go after folders
            return 1;
        } else {
            // both are files
            long recentModificationTimePeriod = Time.getNowInMillis() - DAYS_TO_CONSIDER_RECENT.getMillis();
            // both files - only the most recently modified files go first
            if (lastModified < recentModificationTimePeriod) {
                // 'this' is an old file, try to place it lower priority than any file in the recent period
                if (o.lastModified > recentModificationTimePeriod) {
                    return 1;
                }

                // both are in the old period, order by length asc, then path as a last resort
                return compareToOtherInSameCategory(o);
            } else if (o.lastModified < recentModificationTimePeriod) {
                // 'this' is a recently modified item and 'o' is not, so 'this' goes first
                return -1;
            }

            // both items are in the same time period, so order by length asc, then path as a last resort
            return compareToOtherInSameCategory(o);
        }
    }

    /**
     * Only used in compareTo to compare items that are already in the same category.
     *
     * @param o File item to compare to.
     * @return 1 if 'this' is bigger, -1 if smaller. If the lengths are equal, then path compare is used.
     */
    private int compareToOtherInSameCategory(@NotNull FileActivityQueuePriorityItem o) {
        // Long.compare avoids the overflow that subtracting two lengths could cause.
        int result = Long.compare(length, o.length);

        return result == 0 ? path.compareTo(o.path) : result;
    }
}
