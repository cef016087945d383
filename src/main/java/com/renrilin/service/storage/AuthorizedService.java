/*
 * Stores the AuthorizeRules object in the authorized storage by Java-serializing it to bytes under
 * one fixed property key, and reads it back by deserializing those bytes. Null rules are rejected
 * with a warning, and any stored value is kept. A missing property reads back as null. Start-up
 * and shutdown only log.
 */
package com.renrilin.service.storage;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.SerializationUtils;

@AuthScope
public class AuthorizedService extends AbstractIdleService implements IAuthorizedService {
    private static final Logger log = LoggerFactory.getLogger(AuthorizedService.class);

    /**
     * The single property name under which the serialized rules are kept; reading and writing both
     * use it.
     */
    private static String AUTH_RULES_KEY = "authRules";

    private final AuthorizedStorageService authorizedStorageService;

    @Override
    protected void startUp() throws Exception {
        log.info("STARTED {}", this.getClass().getSimpleName());
    }

    @Override
    protected void shutDown() throws Exception {
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    @Inject
    public AuthorizedService(AuthorizedStorageService authorizedStorageService) {
        this.authorizedStorageService = authorizedStorageService;
    }

    public void setAuthRules(AuthorizeRules authRules) {
        if (authRules != null) {
            log.debug("Saving AuthorizeRules: {}", authRules.toString());
            // SerializationUtils.serialize takes a Serializable, so AuthorizeRules must be
            // serializable to be stored this way.
            this.authorizedStorageService.setPropertyBytes(AUTH_RULES_KEY, SerializationUtils.serialize(authRules));
        } else {
            log.warn("WARN:: Attempted to set AuthorizeRules with null value");
        }
    }

    public AuthorizeRules getAuthRules() {
      Optional<byte[]> bytes = this.authorizedStorageService.getPropertyBytes(AUTH_RULES_KEY);
      if (bytes.isPresent()) {
          // Each call deserializes a new object, so changes to the returned rules are not stored
          // until setAuthRules is called again.
          AuthorizeRules rules = (AuthorizeRules)SerializationUtils.deserialize(bytes.get());
          log.debug("Getting AuthorizeRules from authorized storage");
          return rules;
      }
      log.debug("Getting AuthorizeRules from authorized storage returned NULL");
      return null;
    }
}
