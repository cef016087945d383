package com.renrilin.messaging;

/**
 * A message that the UI receives as JSON.
 */
public interface IJsonMessage {

    String toJson();
}
