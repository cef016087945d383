// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ClientLegacyMessageIdMap;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosedException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.NetworkLayerOptions;
import com.renrilin.messaging.network.sabre.ChannelCloseReason;
import com.renrilin.net.IOCounter;
import com.lorbetec.proto.api.SharedMessageIdMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A session's transport over one TCP connection (a {@link Socket}, direct or tunnelled through a proxy). Each message
 * is one frame:
 * <pre>
 *   int    length of the rest of the frame
 *   byte   kind: 0 protobuf, 1 legacy
 *   short  length of the type name, then the type name in UTF-8
 *          (protobuf: the message's full proto name; legacy: the Java class name)
 *   long   request id (0 when the message is neither request nor response)
 *   bytes  the message: protobuf encoding, or the legacy message's toBytes()
 * </pre>
 * Only types named by the message id maps are decoded. A thread per channel reads the frames and hands them to
 * the session.
 */
public class NioNetworkChannel implements INetworkChannel {

    private static final Logger log = LoggerFactory.getLogger(NioNetworkChannel.class);

    private static final byte PROTO = 0;
    private static final byte LEGACY = 1;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final int maxMessageSize;
    private final IOCounter ioCounter = new IOCounter();
    private final Location localLocation;
    private final Location remoteLocation;
    private volatile boolean closed;
    private volatile long lastReadTime = System.currentTimeMillis();
    private volatile long lastWriteTime = System.currentTimeMillis();

    public NioNetworkChannel(Socket socket, NetworkLayerOptions options) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
        this.maxMessageSize = options.maxMessageSize > 0 ? options.maxMessageSize : Integer.MAX_VALUE;
        this.localLocation = toLocation(socket.getLocalAddress(), socket.getLocalPort());
        this.remoteLocation = toLocation(socket.getInetAddress(), socket.getPort());
    }

    private static Location toLocation(InetAddress address, int port) {
        return new Location(address.getHostAddress(), port);
    }

    /**
     * Starts the thread that reads frames and passes them to the session; at the end of the stream, or on a
     * read error, the session is closed.
     */
    public void start(SessionImpl session) {
        Thread.ofPlatform().daemon().name("NioRead-" + remoteLocation).start(() -> {
            try {
                while (!closed) {
                    IMessage message = decode(readFrame());
                    if (message != null) {
                        session.receiveMessage(message);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!closed) {
                    log.info("Connection to {} lost: {}", remoteLocation, e.toString());
                }
            }
            session.close(ChannelCloseReason.CONNECTION_FAILED.getReason());
        });
    }

    private ByteBuffer readFrame() throws IOException {
        int size = in.readInt();
        if (size < 0 || size > maxMessageSize) {
            throw new IOException("Frame of " + size + " bytes is over the limit of " + maxMessageSize);
        }
        byte[] frame = new byte[size];
        in.readFully(frame);
        lastReadTime = System.currentTimeMillis();
        ioCounter.getReadCounter().add(size + 4L);
        return ByteBuffer.wrap(frame);
    }

    @Override
    public Future<Void> sendMessage(IMessage message) throws MessageException {
        if (closed) {
            throw new MessagingClosedException("Channel to " + remoteLocation + " is closed");
        }
        ByteBuffer frame = encode(message);
        try {
            synchronized (out) {
                out.write(frame.array(), 0, frame.limit());
            }
        } catch (IOException e) {
            close();
            throw new MessageException("Unable to send " + message + " to " + remoteLocation, e);
        }
        lastWriteTime = System.currentTimeMillis();
        ioCounter.getWriteCounter().add(frame.limit());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean trySendMessage(IMessage message) {
        try {
            sendMessage(message);
            return true;
        } catch (MessageException e) {
            return false;
        }
    }

    /**
     * The frame of a message, length prefix included.
     */
    public static ByteBuffer encode(IMessage message) {
        byte kind;
        String name;
        long requestId = 0;
        if (message instanceof ProtoWrapper wrapper) {
            kind = PROTO;
            name = wrapper.getMessage().getDescriptorForType().getFullName();
            requestId = wrapper.getRequestId();
        } else {
            kind = LEGACY;
            name = message.getClass().getName();
            if (message instanceof IRequestMessage request) {
                requestId = request.getRequestId();
            } else if (message instanceof IResponseMessage response) {
                requestId = response.getRequestId();
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] payload = message.toBytes();
        int size = 1 + 2 + nameBytes.length + 8 + payload.length;
        return ByteBuffer.allocate(4 + size).putInt(size).put(kind).putShort((short) nameBytes.length).put(nameBytes)
                .putLong(requestId).put(payload).flip();
    }

    /**
     * The message of a frame (length prefix removed), or null when its type is not in the id maps.
     */
    public static IMessage decode(ByteBuffer frame) {
        byte kind = frame.get();
        byte[] nameBytes = new byte[frame.getShort()];
        frame.get(nameBytes);
        String name = new String(nameBytes, StandardCharsets.UTF_8);
        long requestId = frame.getLong();
        byte[] payload = new byte[frame.remaining()];
        frame.get(payload);
        if (kind == PROTO) {
            com.google.protobuf.Message proto = SharedMessageIdMap.parse(name, payload);
            if (proto == null) {
                log.warn("Dropping message of unknown proto type {}", name);
                return null;
            }
            ProtoWrapper wrapper = ProtoFactory.wrapMessage(proto);
            wrapper.setRequestId(requestId);
            return wrapper;
        }
        Message message = ClientLegacyMessageIdMap.newMessage(name);
        if (message == null) {
            log.warn("Dropping message of unknown type {}", name);
            return null;
        }
        message.fromBytes(payload);
        if (message instanceof IRequestMessage request) {
            request.setRequestId(requestId);
        } else if (message instanceof IResponseMessage response) {
            response.setRequestId(requestId);
        }
        return message;
    }

    public Location getLocalLocation() {
        return localLocation;
    }

    public Location getRemoteLocation() {
        return remoteLocation;
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Problem closing channel to {}", remoteLocation, e);
        }
    }

    @Override
    public void close(ChannelCloseReason reason) {
        log.debug("Closing channel to {}: {}", remoteLocation, reason.getReason());
        close();
    }

    @Override
    public boolean isActive() {
        return !closed && socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public long getLastReadTime() {
        return lastReadTime;
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    @Override
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    @Override
    public void setLastWriteTime(long lastWriteTime) {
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

    @Override
    public String toString() {
        return "NioNetworkChannel[" + localLocation + " -> " + remoteLocation + (closed ? ", closed" : "") + "]";
    }
}
