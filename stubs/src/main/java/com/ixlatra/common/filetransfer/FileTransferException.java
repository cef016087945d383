// Stand-in for the vendor's file transfer module, written from its callers: keeps the modules it offers; no transfers.
package com.ixlatra.common.filetransfer;

/**
 * A file transfer failed.
 */
public class FileTransferException extends Exception {

    private static final long serialVersionUID = 1L;
}
