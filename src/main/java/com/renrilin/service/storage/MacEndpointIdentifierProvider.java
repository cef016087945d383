package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Mac's platform UUID, as ioreg reports it.
 */
public class MacEndpointIdentifierProvider implements IEndpointIdentifierProvider {

    private static final Logger log = LoggerFactory.getLogger(MacEndpointIdentifierProvider.class);

    private static final Pattern PLATFORM_UUID = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");

    @Override
    public Optional<String> getEndpointIdentifier() {
        try {
            Process process = new ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = PLATFORM_UUID.matcher(line);
                    if (m.find()) {
                        return Optional.of(m.group(1));
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Unable to read the platform UUID", e);
        }
        return Optional.empty();
    }
}
