// Stand-in for the vendor's file transfer module, written from its callers: keeps the modules it offers; no transfers.
package com.ixlatra.common.filetransfer;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.peer.IPeerAgent;

/**
 * The file transfer service's part in a peer layer. It registers no message types, so peers
 * cannot fetch files through it.
 */
public class FileTransferAgent implements IPeerAgent {

    FileTransferAgent() {
    }

    @Override
    public void sessionStartUp(ISession session) {
    }

    @Override
    public void sessionTearDown(ISession session) {
    }
}
