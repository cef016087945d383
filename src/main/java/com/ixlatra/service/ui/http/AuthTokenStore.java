package com.ixlatra.service.ui.http;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.CPService;
import com.renrilin.event.Listener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ui.LoginIsAutomaticApiCmd;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds UI auth tokens in a Guava cache and mirrors them to the model's LRUTokenMap. Expiry
 * depends on the autoLogin setting.
 */
public class AuthTokenStore implements IAuthTokenStore {

    private static final Logger log = LoggerFactory.getLogger(AuthTokenStore.class, "AUTH_TOKEN:: ");

    private final CPService app;
    private final int maxTokens;
    private Cache<AuthToken, Boolean> tokenCache;

    private final Map<AuthToken, IAuthTokenRemovedListener> listeners;

    /**
     * Non-autologin sessions will destroy the authorization token after this many minutes of inactivity on the session.
     */
    private static final long TOKEN_EXPIRATION_MINUTES = 5;

    AuthTokenStore(final CPService app, final int maxTokens) {
        this.app = app;
        this.maxTokens = maxTokens;
        // Both settings report through the same event type, so a change to either one ends in
        // handleEvent.
        this.app.getConfig().serviceUI.autoLoginPasswordHash.addListener(new Listener(this), ServiceUIConfig.Events.AutoLoginPasswordHashModifiedEvent.class);
        this.app.getConfig().serviceUI.autoLogin.addListener(new Listener(this), ServiceUIConfig.Events.AutoLoginPasswordHashModifiedEvent.class);
        listeners = new ConcurrentHashMap<>();

        rebuildTokenCache();
    }

    /**
     * Rebuild the token cache based on the current "autoLogin" setting.
     */
    private void rebuildTokenCache() {
        final boolean autoLogin = app.getConfig().serviceUI.autoLogin.getValue();
        rebuildTokenCache(autoLogin);
    }

    private synchronized void rebuildTokenCache(final boolean autoLogin) {
        // This listener only logs. Expiry and size eviction do not call notifyListener, so
        // registered listeners hear only explicit remove() and clear().
        final RemovalListener<AuthToken, Boolean> removalListener = removal ->
                log.info("Token {} removed; reason={}", removal.getKey(), removal.getCause());

        // Each rebuild starts from an empty cache. With autoLogin, tokens are bounded only by
        // maxTokens. Otherwise a token also lapses 5 minutes after its last read or write.
        if (autoLogin) {
            log.info("Using non-expiring token cache; maxTokens={}", maxTokens);
            tokenCache = CacheBuilder.newBuilder()
                    .maximumSize(maxTokens)
                    .removalListener(removalListener)
                    .build();
        } else {
            log.info("Using expiring token cache, token will expire after {} minutes of inactivity; maxTokens={}",
                    TOKEN_EXPIRATION_MINUTES, maxTokens);
            tokenCache = CacheBuilder.newBuilder()
                    .maximumSize(maxTokens)
                    .expireAfterAccess(TOKEN_EXPIRATION_MINUTES, TimeUnit.MINUTES)
                    .removalListener(removalListener)
                    .build();
        }

    }

    @Override
    public void load() {
        // Rebuilds first so the loaded tokens land in a cache matching the current setting.
        rebuildTokenCache();

        // Load all persisted token data...
        tokenCache.putAll(app.getModel().getLRUTokenMap());
    }

    @Override
    public void handleEvent(final ServiceUIConfig.Events.AutoLoginPasswordHashModifiedEvent event) {
        log.info("Rebuilding token cache, AutoLogin or PasswordHash setting change was detected");

        final boolean autoLogin = app.getRuntime().run(new LoginIsAutomaticApiCmd());

        // When autoLogin is turned on, current tokens are saved and reloaded into the rebuilt
        // cache. When it is turned off, clear() notifies listeners and empties storage before the
        // rebuild.
        if (autoLogin) {
            // we are autoLogin now
            persistTokenStore();
        } else {
            clear();
        }

        rebuildTokenCache(autoLogin);
        if (autoLogin) {
            putAll(app.getModel().getLRUTokenMap());
        }
    }

    /** Ensure persisted storage matches current tokens in LRU Cache */
    private synchronized void persistTokenStore() {
        // Overwrites the stored map with a snapshot of the whole cache.
        final LRUTokenMap tokenMap = new LRUTokenMap();
        tokenMap.putAll(tokenCache.asMap());
        app.getModel().saveLRUTokenMap(tokenMap);
    }

    private synchronized void clearModelLRUTokenMap() {
        app.getModel().saveLRUTokenMap(LRUTokenMap.EMPTY_MAP);
    }

    @Override
    public int getMaxTokens() {
        return maxTokens;
    }

    /**
     * Add a token to the store, and persist the token store data to storage.
     */
    @Override
    public synchronized void add(final AuthToken token) {
        // Every add is persisted, whether or not autoLogin is on.
        Objects.requireNonNull(token);
        log.info("Adding token '{}'", token);
        tokenCache.put(token, true);
        persistTokenStore();
    }

    /**
     * Remove the token from the tokenCache, and persist the token store data to storage.
     * <p>
     * This token might have been auto-removed by the cache if it has expired. That isn't an error.
     */
    @Override
    public synchronized void remove(final AuthToken token) {
        // Invalidating an absent token is a no-op. The listener is still notified after
        // persistence.
        log.debug("Removing / invalidating token '{}'", token);
        tokenCache.invalidate(token);
        persistTokenStore();
        notifyListener(token);
    }

    /**
     * Return true if this token exists in the tokenCache, and refresh the token timeout (remains in store)
     */
    @Override
    public synchronized boolean contains(final AuthToken token) {
        Preconditions.checkNotNull(token);
        // getIfPresent counts as an access, which extends the expiry window...
        final Boolean tokenIsValidIfPresent = tokenCache.getIfPresent(token);
        if (tokenIsValidIfPresent != null) {
            log.debug("Refresh token {}", token);
        } else {
            log.debug("Token {} not found", token);
        }
        return (tokenIsValidIfPresent != null);
    }

    /**
     * Clear all tokens from the non-persistent tokenCache, and clear all token data from storage.
     */
    @Override
    public synchronized void clear() {
        log.info("Remove ALL tokens.");

        // Notifies before invalidating, and only for tokens still in the cache. Listener
        // registrations stay in the map.
        for (final Map.Entry<AuthToken, Boolean> entry : tokenCache.asMap().entrySet()) {
            notifyListener(entry.getKey());
        }

        tokenCache.invalidateAll();
        clearModelLRUTokenMap();
    }

    /**
     * Add the token map all to the cache.
     */
    @Override
    public synchronized void putAll(final LRUTokenMap map) {
        tokenCache.putAll(map);
        persistTokenStore();
    }

    /**
     * The lookup matches on token text, because AuthToken equality compares char contents.
     */
    void notifyListener(final AuthToken token) {
        // If the token has a listener then let's notify them
        final IAuthTokenRemovedListener listener = listeners.get(token);
        if (listener != null) {
            listener.onRemoved();
        }
    }

    /** Adds a listener to fire when a token is removed. */
    @Override
    public void registerAuthTokenRemovedListener(final AuthToken token, final IAuthTokenRemovedListener listener) {
        listeners.put(token, listener);
    }

    /** Removes a listener registered to a token. */
    @Override
    public void unregisterAuthTokenRemovedListener(final AuthToken token) {
        listeners.remove(token);
    }

    public interface IAuthTokenRemovedListener {
        public void onRemoved();
    }

    /**
     * Equality and hash use the char contents, so separate instances with the same text match in
     * the cache and in the listener map. The array is kept by reference, and getValue() exposes
     * it. Changing it after insertion changes the hash and strands the entry.
     */
    public static class AuthToken implements Serializable {
        /**
         * Token is opaque type, could be cleartext token, or some hashed version. This is just the token string.
         */
        private static final long serialVersionUID = -8619231026550212828L;
        private char[] value;

        public AuthToken(final char[] inValue) {
            value = inValue;
        }

        public AuthToken(final String inValue) {
            value = inValue.toCharArray();
        }

        public char[] getValue() {
            return value;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final AuthToken authToken = (AuthToken) o;

            return Arrays.equals(value, authToken.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            // Logs show only the hash, never the token text.
            return Integer.toString(hashCode());
        }
    }
}
