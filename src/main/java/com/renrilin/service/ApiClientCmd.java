package com.renrilin.service;

/**
 * This class is inherited by API methods for safe messaging to clients.
 */
@SuppressWarnings("serial")
public abstract class ApiClientCmd<T> extends BaseClientCmd<T> {
}
