/*
 * Declares a store of AuthToken values: loading, reacting to a change of the auto-login password
 * hash, add, remove, contains and clear, a token limit, bulk insertion from an LRUTokenMap, and
 * per-token removal listeners.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.common.config.ServiceUIConfig;

public interface IAuthTokenStore {

    public void load();

    public void handleEvent(ServiceUIConfig.Events.AutoLoginPasswordHashModifiedEvent event);

    public int getMaxTokens();

    public void add(AuthTokenStore.AuthToken token);

    public void remove(AuthTokenStore.AuthToken token);

    public boolean contains(AuthTokenStore.AuthToken token);

    public void clear();

    public void putAll(LRUTokenMap invalidateTokens);

    public void registerAuthTokenRemovedListener(AuthTokenStore.AuthToken token,
            AuthTokenStore.IAuthTokenRemovedListener listener);

    public void unregisterAuthTokenRemovedListener(AuthTokenStore.AuthToken token);

}
