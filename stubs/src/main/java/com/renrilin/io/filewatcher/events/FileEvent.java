// Stand-in for the vendor's file-watcher library, written from its callers: a file or folder changed; the directory flag is null when the driver could not tell.
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.IEvent;

import java.io.File;

public class FileEvent implements IEvent {

    private static final long serialVersionUID = 1L;

    private final String filepath;
    private final Boolean directory;

    public FileEvent(String filepath, Boolean directory) {
        this.filepath = filepath;
        this.directory = directory;
    }

    public String getFilepath() {
        return filepath;
    }

    public Boolean getDirectory() {
        return directory;
    }

    public File asFile() {
        return new File(filepath);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + filepath + (Boolean.TRUE.equals(directory) ? " dir" : "") + "]";
    }
}
