package com.renrilin.service.clientcustomization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceHarness;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client customization through the UI: the stand-in assigns no customization template, so a device holding an access token (it gets
 * one as it starts once authorized) fetches none and answers the home message and the client customization at once.
 * A device deployed with the stand-in's token answers the template of its token before login, fetched from the
 * stand-in's HTTPS website host, and after login the template of the version its setting assigns.
 */
@Timeout(120)
class CustomizationTest {

    @TempDir
    Path tmp;

    @Test
    void withNoTemplateAssignedHomeMessageIsNotFoundAndCustomizationAnswersAtOnce() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp)) {
            service.startService();
            service.logIn();
            service.stopService();
            service.startService();
            service.waitUntil(() -> service.log().contains("Access token retrieved"), "the access token");
            service.logIn();

            final long start = System.nanoTime();
            final String[] home = service.request("/v1/HomeMessage", null);
            final String[] customization = service.request("/v1/ClientCustomization", null);
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5), "answered after " + (System.nanoTime() - start) / 1_000_000 + " ms");
            assertEquals("404", home[0], home[1]);
            assertTrue(home[1].contains("\"id\":\"NOT_FOUND\""), home[1]);
            assertEquals("200", customization[0], customization[1]);
            assertTrue(customization[1].contains("\"errors\":[]"), customization[1]);
        }
    }

    @Test
    void aDeployedDeviceAnswersTheTemplateOfItsTokenBeforeLoginAndOfItsVersionSettingAfter() throws Exception {
        final String homeMessage = "Welcome to your stand-in backups.";
        try (ServiceHarness service = new ServiceHarness(tmp, "deployment.autoRegister=false", "setting.device_customization_template_version=1")) {
            service.writeDeployProperties(null);
            service.startService();
            service.waitUntil(() -> service.request("/v1/ClientCustomization", null, service.uiInfoToken)[1].contains("\"usernameLabel\":\"Stand-in user name\""),
                    "the pre-login template");
            service.logIn();
            service.stopService();
            service.startService();
            service.waitUntil(() -> service.log().contains("Access token retrieved"), "the access token");
            service.logIn();

            final String[] home = service.request("/v1/HomeMessage", null);
            assertEquals("200", home[0], home[1]);
            assertTrue(home[1].contains(homeMessage), home[1]);
            final String customization = service.request("/v1/ClientCustomization", null)[1];
            assertTrue(customization.contains("\"homeMessageHash\":" + homeMessage.hashCode()), customization);
        }
    }
}
