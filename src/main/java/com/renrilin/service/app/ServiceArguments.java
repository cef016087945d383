/*
 * Builds the process's startup properties from the command line, then, when a CP_ARGS property is
 * present and not blank, parses its value and merges those properties into the same store. Lookups
 * wrap possibly absent values in Optional, and the full set can be read as Properties, as a string
 * map, or written to the log.
 */
package com.renrilin.service.app;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.PropertiesUtil;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ServiceArguments {

    private static final Logger log = LoggerFactory.getLogger(ServiceArguments.class);

    /**
     * Single backing store for both the command-line and the CP_ARGS properties.
     */
    private final PropertiesUtil arguments = new PropertiesUtil(new Properties(), true, false);

    public ServiceArguments(final String args[]) {
        // first set up out properties
        Properties argProps = AppUtil.getCommandLineProperties(args);
        arguments.setFromAnother(argProps);

        // Before we fully initialize CP, we want to intercept and support any command line args we may have.
        String cpargs = arguments.getOptional("CP_ARGS");
        if (StringUtils.isNotBlank(cpargs)) {
            Properties cpArgProps = AppUtil.fromString(cpargs);
            arguments.setFromAnother(cpArgProps);
        }
    }

    public Optional<String> getOptional(String key) {
        return Optional.ofNullable(arguments.getOptional(key));
    }

    public Optional<File> getOptionalFile(String filename) {
        return Optional.ofNullable(arguments.getOptionalFile(filename));
    }

    /**
     * Gives a string-keyed map view of the same properties returned by getProperties.
     */
    public Map<String, String> getParsedStartupArguments() {
        return Maps.fromProperties(arguments.getProperties());
    }

    public Properties getProperties() {
        return arguments.getProperties();
    }

    public void log() {
        log.info("*** PROGRAM ARGUMENT PROPERTIES ***");
        // Logs every key and value at info level.
        for (Object o : arguments.keySet()) {
            log.info(o + "=" + arguments.getProperty((String) o));
        }
    }
}
