/*
 * Keeps a list of primary and optional secondary host-and-port pairs, newest first, with the
 * accessors and mutators synchronized on the instance. The string form of addFallback parses with
 * Guava's HostAndPort.fromString, skips a blank primary, turns a blank secondary into null, and
 * logs instead of throwing when parsing fails. Adding first removes any entry equal to the new
 * one, so each pair appears once and moves to the front. getFallbacks hands out the internal list
 * itself.
 */
package com.ixlatra.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class AuthorityFallbacks implements Serializable {

    private static final long serialVersionUID = -7326791036941907330L;

    private static final Logger log = LoggerFactory.getLogger(AuthorityFallbacks.class);

    private LinkedList<AuthorityFallback> fallbacks;

    public AuthorityFallbacks() {
        this.fallbacks = new LinkedList<AuthorityFallback>();
    }

    /**
     * Callers receive the live list, so changes made through them show up here.
     */
    public synchronized List<AuthorityFallback> getFallbacks() {
        return fallbacks;
    }

    public synchronized void setFallbacks(LinkedList<AuthorityFallback> fallbacks) {
        this.fallbacks = fallbacks;
    }

    public synchronized void addFallback(String primaryAddressAndPort, String secondaryAddressAndPort) {
        if (!LangUtils.hasValue(primaryAddressAndPort)) {
            log.warn("Invalid primary address, not adding to fallbacks; primaryAddress={}", primaryAddressAndPort);
            return;
        }
        try {
            HostAndPort primary = HostAndPort.fromString(primaryAddressAndPort);
            HostAndPort secondary = null;
            if (LangUtils.hasValue(secondaryAddressAndPort)) {
                secondary = HostAndPort.fromString(secondaryAddressAndPort);
            }
            AuthorityFallback fallback = new AuthorityFallback(primary, secondary);
            addFallback(fallback);
        } catch (Exception e) {
            log.error("Couldn't add fallback to fallbacks list; primaryAddress={}, secondaryAddress={}", primaryAddressAndPort, secondaryAddressAndPort, e);
        }
    }

    public synchronized void addFallback(AuthorityFallback fallback) {
        log.debug("Adding authority fallback location to fallbacks list; fallback={}", fallback);
        // Removal before addFirst moves an existing entry to the front; e.g. [A, B] plus B gives
        // [B, A].
        fallbacks.remove(fallback);
        fallbacks.addFirst(fallback);
    }

    public synchronized void clear() {
        fallbacks.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AuthorityFallbacks=");
        sb.append(fallbacks);
        return sb.toString();
    }

}
