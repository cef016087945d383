// Stand-in for the vendor's path-selection library, written from its callers: the path form the V3 engine works with, bound to a plan.
package com.renrilin.io.path;

import com.renrilin.io.FileSystemData;
import com.renrilin.keys.PlanUid;

import java.io.File;

public class PathV3 extends Path {

    private static final long serialVersionUID = 1L;

    private boolean watch;

    public PathV3(String path, boolean directory) {
        super(path, directory);
    }

    public PathV3(File file, boolean directory) {
        super(file, directory);
    }

    /**
     * The folder flag is read from the disk.
     */
    public PathV3(File file) {
        super(file, file.isDirectory());
    }

    public PathV3(Path path) {
        this(path.getSafePath(), path.getPlanUid(), path.isDirectory(), path.isSelected());
        setUndetermined(path.isUndetermined());
        setCaseSensitivity(path.isCaseSensitive());
    }

    public PathV3(String path, PlanUid planUid, boolean directory, boolean selected) {
        super(path, planUid, directory, selected);
    }

    public PathV3(String path, PlanUid planUid, FileSystemData fileSystemData, boolean directory, boolean selected) {
        super(path, planUid, directory, selected);
        setCaseSensitivity(fileSystemData.isCaseSensitive(new File(path)));
    }

    @Override
    public PathV3 getParent() {
        String parent = getParentPath();
        if (parent == null) {
            return null;
        }
        PathV3 p = new PathV3(parent, getPlanUid(), true, isSelected());
        p.setCaseSensitivity(isCaseSensitive());
        return p;
    }

    /**
     * Folders are watched for changes by default; single files are picked up by their folder.
     */
    public void setWatchToDefault() {
        this.watch = isDirectory();
    }
}
