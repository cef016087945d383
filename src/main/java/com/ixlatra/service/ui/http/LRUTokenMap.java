/*
 * Keeps auth tokens in least-recently-accessed order and, when bound to an AuthTokenStore, caps
 * their number at that store's getMaxTokens, evicting the oldest token and notifying the store.
 */
package com.ixlatra.service.ui.http;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUTokenMap extends LinkedHashMap<AuthTokenStore.AuthToken, Boolean> {

	private static final long serialVersionUID = 8413519816565421746L;
	
	private static final Logger log = LoggerFactory.getLogger(LRUTokenMap.class);
	
	public static final LRUTokenMap EMPTY_MAP = new LRUTokenMap();
	private transient AuthTokenStore authTokenStore;
	 
	public LRUTokenMap() {
		this(null);
	}
	
	public LRUTokenMap(AuthTokenStore authTokenStore) {
		  // true: access order for lru, false: insertion order
		super(16, 0.75f, true);
		this.authTokenStore = authTokenStore;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<AuthTokenStore.AuthToken, Boolean> eldest) {
		// Without a store, as with the no-arg constructor and EMPTY_MAP, the map has no limit.
		if ( authTokenStore == null ) {
			return false;
		}
		if ( size() <= authTokenStore.getMaxTokens() ) {
			return false;
		}
		log.info("Maximum number of auth tokens reached: removing eldest entry");
		AuthTokenStore.AuthToken token = eldest.getKey();
		// With a limit of 2, a third put gives size 3, so the least recently accessed token is
		// removed here and false is returned because the removal is already done.
		remove(token);
		authTokenStore.notifyListener(token);
		return false;
	}
}
