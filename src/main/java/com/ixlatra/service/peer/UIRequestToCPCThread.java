package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateResponseMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.peer.RemotePeer;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

/**
 * There are many UI requests that pass through to the CP so rather than write the same bit of code over and over again putting all that logic into a method
 * and handling those requests in a thread seems sensible.
 */
public class UIRequestToCPCThread extends Thread implements IMessageReceiverProxyTarget {
    private static final Logger log = LoggerFactory.getLogger(UIRequestToCPCThread.class);

    /**
     * This is the time in milliseconds to wait for the CPC response after sending. It is separate
     * from cpcWaitToConnect.
     */
    private final static long WAIT_FOR_CPC = 30 * 1000;

    private final CPService app;
    private final CPCRequestMessage cpcRequest;
    private final IMessage uiRequest;
    private final IServiceResponseMessage uiResponse;

    // Default values
    private long cpcWaitToConnect = PeerController.Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue();
    /**
     * With the default of true, the login wait in run is skipped entirely.
     */
    private boolean evenIfDeauthorized = true;

    private final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    final transient Condition waitCondition = waitForCpcLock.newCondition();

    /**
     * The constructor is private, so instances are made only through this creator.
     */
    public static class UIRequestToCPCThreadCreator {
        public UIRequestToCPCThread create(CPService app, CPCRequestMessage cpcRequest,
                IMessage uiRequest, @Nullable IServiceResponseMessage uiResponse) {
            return new UIRequestToCPCThread(app, cpcRequest, uiRequest, uiResponse);
        }
    }

    private UIRequestToCPCThread(CPService app, CPCRequestMessage cpcRequest,
            IMessage uiRequest, @Nullable IServiceResponseMessage uiResponse) {
        // As a daemon thread, a pending CPC wait does not keep the JVM alive.
        super.setDaemon(true);

        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest; // the ui message that triggered this cpc communication
        this.uiResponse = uiResponse;
    }

    /**
     * Setters return this for chaining. They must be called before start(), since run reads the
     * fields.
     */
    public UIRequestToCPCThread setCpcWaitToConnectAndLogin(long cpcWaitToConnect) {
        this.cpcWaitToConnect = cpcWaitToConnect;
        return this;
    }

    public UIRequestToCPCThread setCpcConnectEvenIfDeauthorized(boolean evenIfDeauthorized) {
        this.evenIfDeauthorized = evenIfDeauthorized;
        return this;
    }

    @Override
    public void run() {
        try {
            log.trace("CONNECT to CPC");
            final long start = System.currentTimeMillis();

            // This is read before connectCPC, because connecting would make it true.
            final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid());
            final RemotePeer cpc = app.getPeer().connectCPC(evenIfDeauthorized, cpcWaitToConnect);
            if (cpc == null) {
                if (app.isUpgrading()) {
                    // server is upgrading
                    log.debug("Upgrading.");
                    addUiError(CPErrors.Global.UPGRADING);
                } else {
                    log.trace("Unable to connect to CPC.");
                    addUiError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                }
                return;
            }

            // wait for the connection to be communicating the proper account
            if (!evenIfDeauthorized && !isLoggedIn(cpc)) {
                // Only a connection that existed before this request gets the reauthorize kick. A
                // connection opened by connectCPC above does not get it.
                if (alreadyConnected) {
                    // kick this since connection already exists before UI request
                    Authorizer.reauthorize();
                }

                while (!isLoggedIn(cpc)) {
                    // The budget is measured from start, so time spent in connectCPC counts
                    // against it. For example, with a 30000 ms budget and a 5000 ms connect, login
                    // polling gets about 25000 ms, checking every 100 ms.
                    if (System.currentTimeMillis() - start < cpcWaitToConnect) {
                        ThreadUtils.delay(100);
                    } else {
                        break;
                    }
                }

                if (!isLoggedIn(cpc)) {
                    // This is caught below and reported to the UI as a SYSTEM error.
                    throw new DebugException("Unable to send request to CPC, connected but not authorized. {}", cpcRequest);
                }
            }

            // wait for the response from the cpc to get forwarded back to the gui
            boolean signaled = false;
            try {
                // The lock is taken before the request is sent. A response arriving on another
                // thread then blocks in receiveMessage until await releases the lock, so its
                // signal cannot fire before this thread is waiting and be lost.
                waitForCpcLock.lockInterruptibly();
                log.trace("SEND {}", cpcRequest);
                final boolean sent = app.getPeer().sendRequest(cpc, cpcRequest, this);
                if (!sent) {
                    log.trace("Unable to send, probably not connected to CPC.");
                    addUiError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                    return;
                }
                log.trace("WAIT for CPC response.");
                // This returns false on a timeout after WAIT_FOR_CPC. An interrupt leaves signaled
                // false as well, and both cases become CPC_UNAVAILABLE below.
                signaled = waitCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // treated as no response
            } finally {
                waitForCpcLock.unlock();
            }
            if (!signaled) {
                log.trace("No CPC response, done waiting for response.");
                addUiError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
            addUiError(CPErrors.Global.SYSTEM);
        } finally {
            // The UI response is sent here on every path, including the early returns and
            // exceptions above.
            if (uiResponse != null) {
                log.trace("SEND UI response - {}", uiResponse);
                app.getUI().sendResponse(uiRequest, uiResponse);

                // Log generic user actions errors
                UIController.logUserActionResponse(uiResponse);
            } else {
                log.trace("Not sending response, message is null");
            }
        }
    }

    /**
     * A peer without a session counts as not logged in.
     */
    private boolean isLoggedIn(RemotePeer cpc) {
        if (cpc.getSession() != null) {
            return cpc.getSession().isLoggedIn();
        }
        return false;
    }

    /** A thread started without a UI response has no one to tell of an error. */
    private void addUiError(Enum<?> error, String... params) {
        if (uiResponse != null) {
            uiResponse.addError(error, params);
        }
    }

    /**
     * Errors are copied into the UI response before signalling. The run thread wakes only after
     * this, so the response it sends already holds them.
     */
    public void receiveMessage(CPCResponseMessage cpcResponse) {
        if (!cpcResponse.isSuccess()) {
            final Set<Enum<?>> errors = cpcResponse.errorSet();
            for (Enum<?> e : errors) {
                addUiError(e);
            }
        }
        try {
            waitForCpcLock.lockInterruptibly();
            waitCondition.signalAll();
        } catch (InterruptedException e) {
            // nothing to do here
        } finally {
            waitForCpcLock.unlock();
        }
    }

    /**
     * Handle one of our cpc messages from the CPC to create/attach a folder archive.
     */
    public void receiveMessage(CPCSaveChildComputerResponseMessage msg) {
        // If the UI request is neither type, nothing signals the waiting thread. run then reports
        // CPC_UNAVAILABLE after the full 30 second wait.
        if (uiRequest instanceof CreateFolderArchiveRequestMessage) {
            handleCreateDrive(msg);
        } else if (uiRequest instanceof AttachArchiveRequestMessage) {
            assert cpcRequest instanceof CPCSaveChildComputerMessage;
            final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;

            finishImport(msg, lCpcRequest.getChildGuid());

            // we ALSO want to make sure this message gets through to the generic response
            // handler as well since this may trigger an error condition that we want to pass back
            // to the gui after a "finish import"
            receiveMessage((CPCResponseMessage) msg);
        }
    }

    private void handleCreateDrive(CPCSaveChildComputerResponseMessage msg) {
        assert uiRequest instanceof CreateFolderArchiveRequestMessage;
        final CreateFolderArchiveResponseMessage uiDriveResponse = (CreateFolderArchiveResponseMessage) uiResponse;
        final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;

        // On success the config update is pushed and the new child GUID is returned to the UI. On
        // failure the child's ComputerConfig is removed instead.
        if (msg.isSuccess()) {
            app.getConfigUpdater().send();
            if (uiDriveResponse != null) {
                uiDriveResponse.setGuid(lCpcRequest.getChildGuid());
            }
        } else {
            ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(lCpcRequest.getChildGuid());
            if (log.isTraceEnabled()) {
                log.trace("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }

        // we ALSO want to make sure this message gets through to the generic response
        // handler as well since this may trigger an error condition that we want to pass back
        // to the gui
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Handle the response to a network establish message.
     */
    public void receiveMessage(CPCEstablishNetworkResponseMessage msg) {
        assert uiRequest instanceof AttachArchiveRequestMessage;
        // The casts go through Object because a direct cast between these types does not compile.
        assert (Object) cpcRequest instanceof CPCEstablishNetworkRequestMessage;
        final CPCEstablishNetworkRequestMessage lCpcRequest = (CPCEstablishNetworkRequestMessage) (Object) cpcRequest;

        // The config was keyed by the child's guid for an attach of this computer's own archive, else by the source's.
        finishImport(msg, lCpcRequest.getSrcGuid() == app.getMyGuid() ? lCpcRequest.getDstGuid() : lCpcRequest.getSrcGuid());

        // we ALSO want to make sure this message gets through to the generic response
        // handler as well since this may trigger an error condition that we want to pass back
        // to the gui after a "finish import"
        receiveMessage((CPCResponseMessage) msg);
    }

    public void receiveMessage(CPCSsoAuthInitiateResponseMessage msg) {
        // The UI response must be an SsoAuthInitiateResponseMessage. The URLs are copied before
        // the generic handler signals the waiting thread.
        assert uiResponse instanceof SsoAuthInitiateResponseMessage;
        final SsoAuthInitiateResponseMessage response = (SsoAuthInitiateResponseMessage) uiResponse;
        response.setSsoLoginUrl(msg.getSsoLoginUrl());
        response.setSsoLoginUrls(msg.getSsoLoginUrls());
        // continue normal response handling
        receiveMessage((CPCResponseMessage) msg);
    }

    public void receiveMessage(final CPCSecurityKeyTypeResponseMessage msg) {
        final UIRequestToCPCThread self = this;
        // must return control to CPC connection thread and handle rest of authorization in a new thread (since we have to await)
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // This runs on its own daemon thread so the CPC connection thread is not held by
                // the await. The generic handler is always called, whether the latch completes or
                // times out.
                CountDownLatch latch = Authorizer.getLatch(false);
                boolean completed = false;
                try {
                    // This wait is 200 ms shorter than WAIT_FOR_CPC.
                    completed = latch.await(29800, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (completed) {
                    log.debug("Received Security Key Type Response Message");
                } else {
                    log.debug("Authorizer timeout waiting for CPCSecurityKeyTypeResponseMessage");
                }
                self.receiveMessage((CPCResponseMessage) msg);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * After we have finished an import, we need to do this to clean up.
     */
    private void finishImport(CPCResponseMessage msg, long guid) {
        // send the config update on success
        if (msg.isSuccess()) {
            // This is the same success/failure handling as handleCreateDrive, keyed by the given
            // GUID.
            app.getConfigUpdater().send();
        } else {
            ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            if (log.isTraceEnabled()) {
                log.trace("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
    }

}
