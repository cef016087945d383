// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.network.sabre.ChannelCloseReason;

import java.util.concurrent.Future;

/**
 * The transport under a session: writes its outbound messages and counts the traffic.
 */
public interface INetworkChannel extends AutoCloseable {

    Future<Void> sendMessage(IMessage message) throws MessageException;

    /**
     * Sends if that can be done now; false when the message was not sent.
     */
    boolean trySendMessage(IMessage message);

    @Override
    void close();

    void close(ChannelCloseReason reason);

    boolean isActive();

    boolean isClosed();

    long getLastReadTime();

    void setLastReadTime(long lastReadTime);

    long getLastWriteTime();

    void setLastWriteTime(long lastWriteTime);

    double getReadRateInBytesPerSec();

    double getAverageReadRateInBytesPerSec();

    double getWriteRateInBytesPerSec();

    double getAverageWriteRateInBytesPerSec();

    /**
     * The TLS parameters of a channel that uses TLS.
     */
    interface SslSnapshot {

        String getSSLProvider();

        String getSSProtocol();

        String getSSLCipher();
    }
}
