package com.ixlatra.common.peer;

import com.ixlatra.common.IClientBackupApp;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.peer.exception.PeerException;

/**
 * Base of a controller that owns the application's peer layer.
 */
public abstract class PeerAppController {

    protected final IClientBackupApp app;

    protected PeerLayer peer;

    protected PeerAppController(IClientBackupApp app) {
        this.app = app;
    }

    public abstract void init() throws PeerException;

    public abstract void start() throws PeerException;

    public abstract void stop();

    public PeerLayer getPeer() {
        return peer;
    }
}
