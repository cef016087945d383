package com.renrilin.service.cloaking;

/**
 * Carries only a fixed name. The package-private constructor limits creation to the cloaking
 * package.
 */
public class DeviceCloakingNotification {
    private final String name = "DeviceCloakingNotification";

    DeviceCloakingNotification() {
    }

    public String getName() {
        return name;
    }
}
