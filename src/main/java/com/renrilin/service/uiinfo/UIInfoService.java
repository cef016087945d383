/*
 * Makes sure at startup that the UI info file records the configured UI port and the loopback
 * address, then serves the stored connection details to API callers. Startup resolves the loopback
 * address through a replaceable supplier and reads the port from the service config. Only when the
 * file does not already hold both values does it write a fresh file with a new random token and
 * the setting's default validation flag. A mismatch therefore also replaces the token and resets
 * the flag, which AuthorizedUIInfoService rewrites from the settings on its own startup. Reads
 * always go back to the file, so they see the latest write by either service.
 */
package com.renrilin.service.uiinfo;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * This service is responsible for writing a new ui_info file if it doesn't exist or doesn't match the current port
 * and address, and then providing the fields out for the api to allow UI connections.
 */
@Singleton
public class UIInfoService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(UIInfoService.class);
    private final UIInfoUtility uiInfoUtility;
    private final IServiceConfig serviceConfig;
    private LocalhostAddressUtil addressUtil;

    @Inject
    public UIInfoService(final UIInfoUtility uiInfoUtility, final IServiceConfig serviceConfig) {
        this.uiInfoUtility = Objects.requireNonNull(uiInfoUtility);
        this.serviceConfig = Objects.requireNonNull(serviceConfig);

        // default source of the loopback address; replaceable through setLoopbackAddressUtil
        this.addressUtil = () -> InetAddress.getByName(null);
    }

    // replaces the source of the loopback address
    protected void setLoopbackAddressUtil(LocalhostAddressUtil addressUtil) {
        // Only affects the address written at startup if it is called before startUp runs.
        this.addressUtil = addressUtil;
    }

    @Override
    protected void startUp() {
        updateUiInfoFile();
        log.info("STARTED {}", this.getClass().getSimpleName());
    }

    @Override
    protected void shutDown() {
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    public UIConnectionDetails getUIConnectionDetails(){
        return uiInfoUtility.getUIConnectionDetails();
    }

    /**
     * @return the token that is being used to connect the UI
     */
    public String getToken() {
        return uiInfoUtility.getUIConnectionDetails().getToken();
    }

    private void updateUiInfoFile(){
        String resolvedIp = resolveUILocation();
        final Integer uiPort = serviceConfig.getConfig().serviceUI.servicePort.getValue();

        // This is false when the file is missing, is not a regular file, or differs in port or
        // address, and any of these causes a rewrite with a new token.
        if(!uiInfoUtility.hasUIConnectionDetails(uiPort, resolvedIp)){
            // The default is stored untyped, so it is cast here. It is true for
            // VALIDATE_CERTIFICATE.
            final boolean validateCertificate = (boolean) AuthorizedUIInfoService.VALIDATE_CERTIFICATE.getDefaultValue();
            uiInfoUtility.setUIConnectionDetails(uiPort, resolvedIp, validateCertificate);
        }
    }

    /**
     * Resolves the loopback address.
     * @return resolved ip string
     */
    private String resolveUILocation(){
        try {
            InetAddress resolvedAddress = addressUtil.getLocalhostAddress();
            // Port 1 is only a placeholder needed by the constructor and is thrown away; only the
            // host string survives.
            InetSocketAddress newAddress = new InetSocketAddress(resolvedAddress.getHostAddress(), 1);
            return newAddress.getAddress().getHostAddress();
        } catch (UnknownHostException e) {
            // Rethrown unchecked, so a failure to resolve makes startUp throw and the service
            // fails to start.
            throw new RuntimeException("Could not resolve localhost", e);
        }
    }

    /**
     * Supplies the loopback address used for the UI connection.
     */
    @FunctionalInterface
    protected interface LocalhostAddressUtil {
        InetAddress getLocalhostAddress() throws UnknownHostException;
    }
}
