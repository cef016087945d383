package com.renrilin.os;

import java.io.File;
import java.io.Serializable;

/**
 * A mounted volume: its display name and the folder it is mounted at.
 */
public class Volume implements Serializable, Comparable<Volume> {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final File rootDir;

    public Volume(String name, File rootDir) {
        this.name = name;
        this.rootDir = rootDir;
    }

    public String getName() {
        return name;
    }

    public File getRootDir() {
        return rootDir;
    }

    @Override
    public int compareTo(Volume o) {
        return rootDir.getAbsolutePath().compareTo(o.rootDir.getAbsolutePath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Volume v && rootDir.getAbsolutePath().equals(v.rootDir.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return rootDir.getAbsolutePath().hashCode();
    }

    @Override
    public String toString() {
        return "Volume[" + name + " at " + rootDir + "]";
    }
}
