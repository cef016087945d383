package com.ixlatra.service.ui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The status query as the UI sends it to the service in bytes: each value is read back in its own place.
 */
class StatusQueryMessageTest {

    @Test
    void anEmptyValueKeepsTheValuesAfterItInTheirPlace() {
        assertEquals(Arrays.asList("CPD", "", "/home/ann", "/home/ann/Desktop"),
                received(new StatusQueryMessage("CPD", "", "/home/ann", "/home/ann/Desktop")));
        assertEquals(Arrays.asList("", "token", "/home/ann", "/home/ann/Desktop"),
                received(new StatusQueryMessage("", "token", "/home/ann", "/home/ann/Desktop")));
    }

    private static List<String> received(StatusQueryMessage sent) {
        StatusQueryMessage received = new StatusQueryMessage();
        received.fromBytes(sent.toBytes());
        return Arrays.asList(received.getAppCode(), received.getAuthToken(), received.getUserHome(), received.getDesktopFolder());
    }
}
