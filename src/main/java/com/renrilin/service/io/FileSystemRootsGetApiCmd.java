/*
 * Wraps the roots lookup as an API command: exec runs a FileSystemRootsGetCmd for the stored
 * backup set id through the injected runtime and returns its map.
 */
package com.renrilin.service.io;

import com.renrilin.os.file.RemotePath;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntime;

import java.util.Map;

import javax.inject.Inject;

public class FileSystemRootsGetApiCmd extends ApiClientCmd<Map<String, RemotePath>> {

    @Inject
    private IClientRuntime runtime;

    private final long backupSetId;

    public FileSystemRootsGetApiCmd(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    @Override
    public Map<String, RemotePath> exec() {
        return runtime.run(new FileSystemRootsGetCmd(backupSetId));
    }
}
