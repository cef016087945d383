package com.renrilin.messaging;

/**
 * Marks a message that is handled ahead of others.
 */
public interface IPriorityMessage {
}
