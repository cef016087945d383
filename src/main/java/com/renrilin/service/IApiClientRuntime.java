/*
 * Runtime contract for ApiClientCmd commands, offering a blocking call that returns the command's
 * typed result and a call that returns a Future instead; both declare CommandException.
 */
package com.renrilin.service;

import com.renrilin.core.CommandException;

import java.util.concurrent.Future;

public interface IApiClientRuntime {

    // this will work like a simple request response
    // This will do the following:
    // 1. Send the command to the server
    // 2. Block and wait for a response
    <T> T run(ApiClientCmd<T> apiClientCommand) throws CommandException;

    // this will work like a future.
    // This will do the following:
    // 1. Check for cached authentication token for given endpoint. If found, send command to the server
    //      1a. Set the future to Executing state
    // 2. If one is not found, send command to separate thread responsible for queuing messages until one is cached.
    //      2a. Set the future to Queued state
    <T> Future<T> runAsync(ApiClientCmd<T> apiClientCommand) throws CommandException;
}
