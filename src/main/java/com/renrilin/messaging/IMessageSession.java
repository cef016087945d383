package com.renrilin.messaging;

/**
 * A messaging session as message handlers see it.
 */
public interface IMessageSession {
}
