// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** File versions with plain paths, in the order they came. */
public class FileVersionSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FileVersion> fileVersions = new ArrayList<>();

    public synchronized void add(FileVersion fileVersion) {
        fileVersions.add(fileVersion);
    }

    public synchronized void addAll(Collection<? extends FileVersion> versions) {
        fileVersions.addAll(versions);
    }

    public synchronized List<FileVersion> getFileVersions() {
        return new ArrayList<>(fileVersions);
    }

    public synchronized int size() {
        return fileVersions.size();
    }

    @Override
    public synchronized String toString() {
        return "FileVersionSet" + fileVersions;
    }
}
