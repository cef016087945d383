/*
 * Points the client at the server address entered at login, unless it is already authorized or no
 * address was given. The address is turned into host:port form and compared with the model's CPC
 * computer. If it differs, any existing CPC connection is dropped, and the config authority is
 * rewritten with its secondary address cleared and then saved. The model's CPC computer is then
 * updated, the model saved and its observers notified. Equality and hash code depend only on the
 * given address.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.peer.PeerService;
import com.renrilin.utils.LangUtils;

import java.util.Objects;

import javax.inject.Inject;

@NoAuthRequired
public class UpdateAuthorityAddressFromLoginCmd extends ApiClientCmd<Void> {
    private static final Logger log = LoggerFactory.getLogger(UpdateAuthorityAddressFromLoginCmd.class);
    @Inject
    private IServiceModel model;
    @Inject
    private IServiceConfig config;
    @Inject
    private PeerService peer;

    /**
     * The raw address from the UI, which may lack a port. exec hides it behind a local variable
     * holding the normalized form.
     */
    private final String serverAddress;

    public UpdateAuthorityAddressFromLoginCmd(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Override
    public Void exec() {
        // With no address given, nothing is changed.
        if (!LangUtils.hasValue(serverAddress)) {
            return null;
        }
        if (model.isAuthorized()) {
        	// Don't change authority address since we are logged in.
        	return null;
        }
        log.trace("serverAddress=" + serverAddress);

        /*
         * UI takes address in the format host:port but if an address was not specified expect default port.
         */
        final String serverAddress = HostAndPortUtil.addressHasPortOrElseAddPort(this.serverAddress,
                4287);

        // From here on, serverAddress means the local variable; for example, an address without a
        // port now carries 4287.
        log.debug("The server Address has been set to: {}", serverAddress);

        /*
         * First check to see if we already have this CPC address/port
         */
        if (equalsAuthorityAddress(serverAddress)) {
            log.trace("Address match. address = " + serverAddress);
            return null;
        }

        /**
         * before updating the authority record in the config file lets disconnect any existing CPC connections
         */
        final boolean disconnected = peer.disconnectAndRemoveCPC();
        // Waits only when a connection was actually removed, giving the disconnect time to finish
        // before the new address is stored.
        if (disconnected) {
            log.info("Delaying 500 ms: CPC address changed, waiting for disconnect.");
            ThreadUtils.delay(500L);
        }

        // Update authority address so a new CPC connection can be established
        final Computer cpc = model.getSocialNetworkModel().getCPC();
        log.info("Updating authority address; current=" + cpc.getFullAddress() + ", new=" + serverAddress);
        // Update the config and model
        final AuthorityLocation auth = config.getConfig().servicePeer.authority.getValue();
        // The authority is edited and then handed back through setValue before saveConfig writes
        // the config.
        auth.setAddress(serverAddress);
        auth.setSecondaryAddress(null); //setting the secondary address to null, we are about to use a new address, lets rediscover if needed.
        log.info("Storing new authority=" + auth);
        config.getConfig().servicePeer.authority.setValue(auth);

        // The config is written before the model is touched.
        config.saveConfig();

        // Update Computer in Model
        cpc.setAddress(auth.getFullAddress());
        cpc.setPublicAddress(auth.getSecondaryAddress()); //setting the public address to null, we are about to use a new address, lets rediscover if needed.
        model.save();
        // Observers are told only after both saves, so they see an address that is already stored.
        model.getSocialNetworkModel().notifyObservers();

        return null;
    }

    /**
     * Returns false when the CPC has no address yet, so a first address is always stored.
     * Otherwise it compares the full address without regard to case, so "Host:4287" matches
     * "host:4287" and exec leaves everything as it is.
     */
    private boolean equalsAuthorityAddress(String address) {

        final Computer authority = model.getSocialNetworkModel().getCPC();

        if (authority.getAddress() == null) {
            // do NOT equal authority; we are changing the address
            return false;
        }

        if (authority.getFullAddress().equalsIgnoreCase(address)) {
            return true;
        }

        return false;
    }

    /**
     * Two commands are equal when their raw server addresses are equal, in line with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateAuthorityAddressFromLoginCmd that = (UpdateAuthorityAddressFromLoginCmd) o;
        return Objects.equals(serverAddress, that.serverAddress);
    }

    @Override
    public int hashCode() {

        return Objects.hash(serverAddress);
    }
}
