package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.AuthTokenStore.AuthToken;
import com.ixlatra.service.ui.http.AuthTokenStore.IAuthTokenRemovedListener;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.utils.Base16;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

/**
 * Issues random tokens and checks requests against the token store, keeping up to 100 tokens by
 * default.
 */
public class HttpTokenAuthorizer {

    /** There will be a max of unique AuthTokens kept in memory by the UI. */
    private static final int TOKENS_MAX_DEFAULT = 100;

    private final SecureRandom secureRandom = SecureRandomUtil.getNewInstance();
    private final Base16 base16Encoder = new Base16();

    private final IAuthTokenStore tokenStore;
    private boolean started = false;

    public HttpTokenAuthorizer(final CPService app) {
        this(app, TOKENS_MAX_DEFAULT);
    }

    HttpTokenAuthorizer(final CPService app, final int maxTokens) {
        this.tokenStore = new AuthTokenStore(app, maxTokens);
    }

    HttpTokenAuthorizer(final IAuthTokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }

    /** Starts up. Call during startup. */
    public void start(final boolean autoLogin) {
        // If the user has enabled autoLogin we load the persisted tokens.
        if (autoLogin) {
            // Without autoLogin, clear() empties storage and notifies any registered listeners.
            tokenStore.load();
        } else {
            // make sure we invalidate any tokens possibly persisted from a previous login
            invalidateAllTokens();
        }
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /// CLOVER:OFF
    /**
     * Indicate if the caller is authorized to perform actions...
     */
    public boolean isAuthorized(final HttpServletRequest request) {
        final AuthToken token = getToken(request);

        if (token != null) {
            return isTokenValid(token);
        }
        return false;
    }
    /// CLOVER:ON

    /**
     * Get the AuthToken from the HTTP header or URL parameter; if there is a "token" present in both the header and URL,
     * we'll prefer the header's token.
     * <p>
     * Header: Authorization: token XXXXXXXXXXXXXXXX
     * <p>
     * URL: /COMAlerts/RELATIONSHIP_GUID/latest?token=XXXXXXXXXXXXXXXX
     *
     * @return AuthToken
     */
    @VisibleForTesting
    AuthToken getToken(final HttpServletRequest request) {
        String token = getHeaderToken(request);
        // A missing, blank or malformed header falls back to the "token" URL parameter.
        if (StringUtils.isBlank(token)) { // Prefer the header auth token over the url param token
            token = getUrlToken(request);
        }
        if (token != null) {
            return new AuthToken(token);
        }
        return null;
    }

    /**
     * Get the token from the Authorization header. Expecting the format:
     *
     * <pre>
     * Authorization: "token $AuthToken"
     * </pre>
     */
    private String getHeaderToken(final HttpServletRequest request) {
        String authHeaderValue = request.getHeader("Authorization");
        if (StringUtils.isNotBlank(authHeaderValue)) {
            authHeaderValue = authHeaderValue.trim();
            // The header is accepted only as exactly two whitespace-separated parts with "token"
            // first, in any case. "Token abc" passes, but "token a b" does not.
            final String[] parts = authHeaderValue.split("\\s+"); // "If instead the trimmed input string begins with a
                                                                  // non-empty separator, then the first token returned
                                                                  // by this method will be an empty string."
            if ((parts.length == 2) && "token".equalsIgnoreCase(parts[0])) {
                return parts[1];
            }
        }
        return null;
    }

    private String getUrlToken(final HttpServletRequest request) {
        return request.getParameter("token");
    }

    /**
     * Create an AuthToken w/ a large random value and put it in the token store.
     */
    public AuthToken createToken() {
        final String tokenValue = generateId();
        final AuthToken token = new AuthToken(tokenValue);
        tokenStore.add(token);
        return token;
    }

    /**
     * Request to check the tokenStore to see if the token is known...
     *
     * @param tokenString
     */
    public boolean isTokenValid(final String tokenString) {
        // Blank input is rejected without a store lookup.
        if (StringUtils.isBlank(tokenString)) {
            return false;
        }
        final AuthToken token = new AuthToken(tokenString);
        return isTokenValid(token);
    }

    /**
     * Request to check the tokenStore to see if the token is known...
     */
    private boolean isTokenValid(final AuthToken inputToken) {
        return tokenStore.contains(inputToken);
    }

    public void invalidateAllTokens() {
        tokenStore.clear();
    }

    /**
     * Generate and return a new random string.
     *
     * @return base 16 encoded string
     */
    private String generateId() {
        // 128 random bits as a non-negative BigInteger. toByteArray() yields 17 bytes when the top
        // bit is set, because of a sign byte, and fewer than 16 when leading bits are zero, so
        // token length varies.
        final BigInteger tokenInt = new BigInteger(128, secureRandom);
        return base16Encoder.encode(tokenInt.toByteArray());
    }

    /**
     * Register a listener with a token
     *
     * @param listener
     * @param token
     */
    public void registerAuthTokenRemovedListener(final AuthToken token, final IAuthTokenRemovedListener listener) {
        tokenStore.registerAuthTokenRemovedListener(token, listener);
    }

    /**
     * Unregister a token's listener
     *
     * @param token
     */
    public void unregisterAuthTokenRemovedListener(final AuthToken token) {
        tokenStore.unregisterAuthTokenRemovedListener(token);
    }

    public void removeTokenAndUnregister(final AuthToken token) {
        // Unregisters first, so remove()'s notification does not reach this token's own listener.
        unregisterAuthTokenRemovedListener(token);
        tokenStore.remove(token);
    }
}
