/*
 * Wraps a checked FileTransferException as the cause of an unchecked DebugRuntimeException, so it
 * can pass through methods that do not declare it.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.filetransfer.FileTransferException;
import com.renrilin.exception.DebugRuntimeException;

public class FileTransferRuntimeException extends DebugRuntimeException {
    private static final long serialVersionUID = 1L;

    public FileTransferRuntimeException(FileTransferException cause) {
        super(cause);
    }
}
