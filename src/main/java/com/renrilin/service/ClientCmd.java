/*
 * Command type accepted by IClientRuntime's run and runAsync; adds nothing to BaseClientCmd.
 */
package com.renrilin.service;

public abstract class ClientCmd<T> extends BaseClientCmd<T> {

}
