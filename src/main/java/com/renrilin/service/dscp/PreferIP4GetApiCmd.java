/*
 * Reports the IPv4 preference: reads the PREFER_IP4 Java option entry and parses it with
 * parseBoolean, so any text other than "true" in any case is false. With no entry, it falls back
 * to SystemProperty.PREFER_IP4's value.
 */
package com.renrilin.service.dscp;

import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.utils.SystemProperty;

import javax.inject.Inject;

public class PreferIP4GetApiCmd extends ApiClientCmd<Boolean> {
    @Inject
    private JavaOptionUpdater updater;

    @Override
    public Boolean exec() {
        final var preferIPv4 = updater.getOption(JavaOptionUpdater.Option.PREFER_IP4);
        return preferIPv4.map(Boolean::parseBoolean)
                         .orElse(SystemProperty.PREFER_IP4.getValue());
    }

}
