package com.renrilin.messaging;

/**
 * An object whose receiveMessage(&lt;type&gt;) overloads take the responses to the requests it sent. Responses reach
 * it through a {@link MessageReceiverProxy}.
 */
public interface IMessageReceiverProxyTarget {
}
