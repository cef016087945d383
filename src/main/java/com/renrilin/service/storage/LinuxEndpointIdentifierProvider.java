package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * The Linux machine id, from systemd's file or, failing that, dbus's.
 */
public class LinuxEndpointIdentifierProvider implements IEndpointIdentifierProvider {

    private static final Logger log = LoggerFactory.getLogger(LinuxEndpointIdentifierProvider.class);

    private static final List<Path> MACHINE_ID_FILES = List.of(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));

    @Override
    public Optional<String> getEndpointIdentifier() {
        for (Path file : MACHINE_ID_FILES) {
            try {
                String id = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return Optional.of(id);
                }
            } catch (IOException e) {
                log.debug("Unable to read machine id from {}", file, e);
            }
        }
        return Optional.empty();
    }
}
