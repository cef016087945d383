/*
 * Stands in for a network connection that carries one UI request inside the server. The
 * constructor checks the request and builds a MessageCatcher for the response classes the request
 * declares. It then creates and runs the request's handler, and replies come back through
 * sendMessage into that catcher. getResponse waits on the catcher, runs each reply's own handler,
 * and marks the channel closed whatever the outcome.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.messageHandler.AResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.IRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.core.CommandException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.sabre.ChannelCloseReason;
import com.renrilin.net.IOCounter;
import com.renrilin.service.IApiClientRuntime;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A "network" channel for a single HTTP UI request message.
 * <p>
 * The request is handed to its {@link RequestMessageHandler} on construction; {@link #getResponse()} then blocks until
 * the response messages named by the request's {@link ResponseType} arrive, or the wait times out.
 */
class HttpNetworkChannel implements INetworkChannel {

    private final MessageCatcher messageCatcher;

    private final IOCounter ioCounter = new IOCounter();
    private boolean closed;

    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();

    private final IMessage request;

    @Deprecated
    private final CPService app;

    private IApiClientRuntime runtime;

    @SuppressWarnings("unchecked")
    HttpNetworkChannel(final IMessage request, final IApiClientRuntime runtime, final CPService app) {
        this.runtime = runtime;
        this.app = app;

        // Preconditions
        if (!(request instanceof IHttpMessage)) {
            throw new DebugRuntimeException("Unable to handle message {}, it doesn't implement {}.",
                    request.getClass().getSimpleName(), IHttpMessage.class.getSimpleName());
        }
        this.request = request;
        final ResponseType annotation = this.request.getClass().getAnnotation(ResponseType.class);
        if (annotation != null) {
            final Class<? extends IHttpMessage>[] expectedMsgClasses = annotation.value();
            // The catcher is assigned before handleRequest runs, so a reply sent through
            // sendMessage while the handler is still running finds it in place instead of null.
            this.messageCatcher = new MessageCatcher((IHttpMessage) request, Arrays.asList(expectedMsgClasses));
            handleRequest(this.request);
        } else {
            throw new DebugRuntimeException("Unable to handle message {}, it isn't tagged with a {} annotation.",
                    this.request.getClass().getSimpleName(), ResponseType.class.getSimpleName());
        }
    }

    /**
     * The inner try turns a catcher timeout into a CommandException with the TIMED_OUT error. The
     * outer finally marks the channel closed on success, timeout or handler failure alike, so
     * isActive is false after any call.
     */
    public List<IHttpMessage> getResponse() throws CommandException, InterruptedException {
        try {
            try {
                final List<IHttpMessage> messages = messageCatcher.blockForMessages();

                // Replies are handled in the order the catcher returns them. A CommandException
                // from one handler stops the loop and reaches the caller, and later replies are
                // not handled.
                for (final IHttpMessage msg : messages) {
                    handleResponse(msg);
                }

                return messages;

            } catch (final MessageCatcher.MessageCatcherTimeoutException mcte) {
                throw new CommandException(CPErrors.Global.TIMED_OUT, "Timed out waiting for expected messages",
                        mcte);
            }
        } finally {
            closed = true;
        }
    }

    /**
     * Message from the UIServer back to the UIClient; hands the message off to the {@link #messageCatcher}.
     */
    public Future<Void> sendMessage(final IMessage response) {
        // The returned Future is always null, so callers cannot wait on or inspect it.
        messageCatcher.addMessage(response);
        return null;
    }

    private void handleRequest(final IMessage request) {
        final RequestMessageHandler annotation = request.getClass().getAnnotation(RequestMessageHandler.class);
        // A request class without this annotation is accepted silently and nothing is run for it.
        // getResponse then sees only replies delivered from elsewhere, or it times out.
        if (annotation != null) {
            final Class<? extends IRequestMessageHandler> requestHandlerClass = annotation.value();
            try {
                // The handler class needs an accessible no-argument constructor. A failure to
                // build it, or any exception from handle, is wrapped in DebugRuntimeException and
                // escapes from this channel's constructor.
                final IRequestMessageHandler handler = requestHandlerClass.getDeclaredConstructor().newInstance();
                handler.handle(this.request, this.runtime);
            } catch (final Exception e) {
                throw new DebugRuntimeException("Unable to handle request message.", e);
            }
        }
    }

    private void handleResponse(final IHttpMessage response) throws CommandException {
        final ResponseMessageHandler annotation = response.getClass().getAnnotation(ResponseMessageHandler.class);
        if (annotation != null) {
            final Class<? extends AResponseMessageHandler> value = annotation.value();
            try {
                // A fresh handler is built for each reply, and its class must declare a
                // constructor taking the runtime and then the app.
                final Constructor<?> constructor = value.getDeclaredConstructor(IApiClientRuntime.class, CPService.class);
                final AResponseMessageHandler handler = (AResponseMessageHandler) constructor.newInstance(this.runtime, this.app);
                handler.handle(this.request, response);
            } catch (final CommandException hhe) {
                // CommandException is rethrown unchanged so its error code reaches the caller;
                // every other failure, including reflection errors, becomes a
                // DebugRuntimeException.
                throw hhe;
            } catch (final Exception e) {
                throw new DebugRuntimeException("Unable to handle response message.", e);
            }
        }
    }

    public long getLastReadTime() {
        return this.lastReadTime;
    }

    public void setLastReadTime(final long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime() {
        return this.lastWriteTime;
    }

    public void setLastWriteTime(final long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    @Override
    public double getReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getRate();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getAverageRate();
    }

    @Override
    public double getWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getRate();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getAverageRate();
    }

    public boolean isActive() {
        return !closed;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only sendMessage is supported for outgoing traffic; this method and the reason-taking close
     * always throw.
     */
    public boolean trySendMessage(final IMessage message) {
        throw new UnsupportedOperationException();
    }

    public void close(final ChannelCloseReason channelCloseReason) {
        throw new UnsupportedOperationException();
    }
}
