/*
 * Wraps the children lookup as an API command: exec runs a FileSystemChildrenGetCmd for the stored
 * parent path and backup set id through the injected runtime and returns its map as is.
 */
package com.renrilin.service.io;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntime;

import java.util.Map;

import javax.inject.Inject;

public class FileSystemChildrenGetApiCmd extends ApiClientCmd<Map<String, RemotePath>> {

    @Inject
    private IClientRuntime runtime;

    private final Path parent;

    private final long backupSetId;

    public FileSystemChildrenGetApiCmd(Path parent, long backupSetId) {
        this.parent = parent;
        this.backupSetId = backupSetId;
    }

    @Override
    public Map<String, RemotePath> exec() {
        return runtime.run(new FileSystemChildrenGetCmd(parent, backupSetId));
    }

}
