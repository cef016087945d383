// Authority server stand-in: its small config file (the user who may sign in, the one plan and its destination, the port).
package com.renrilin.standin.authority;

import com.renrilin.protos.shared.authority.PlanAdministrationStructure;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The values of the stand-in's properties file. Settings are the lines "setting.&lt;key&gt;=&lt;value&gt;"; they
 * date from the file's last change.
 */
final class AuthorityConfig {

    private static final String SETTING = "setting.";

    final int port;
    final long guid;
    final String name;
    final int userId;
    final String username;
    final String password;
    /** The user signs in by SSO (user.sso=true), at the stand-in's identity provider. */
    final boolean userSso;
    final long planUid;
    final String planName;
    final PlanAdministrationStructure.PlanType planType;
    final long destinationGuid;
    final String destinationName;
    final Path stateFile;
    final Path logsDir;
    final Map<String, String> settings = new TreeMap<>();
    final long settingsDate;
    /** The login answer says the user's secure data key needs an update. */
    final boolean secureDataKeyUpdateRequired;
    /** A second storage server that holds the plan's destination: its guid (null when the stand-in holds it) and port. */
    final Long storageGuid;
    final int storagePort;
    /** The deployment policy's registration key, with which a device registers with a deferred password; null when unset. */
    final String registrationKey;

    AuthorityConfig(Path file) throws IOException {
        final Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
        }
        port = Integer.parseInt(p.getProperty("port"));
        guid = Long.parseLong(p.getProperty("guid"));
        name = p.getProperty("name");
        userId = Integer.parseInt(p.getProperty("user.id"));
        username = p.getProperty("user.name");
        password = p.getProperty("user.password");
        userSso = Boolean.parseBoolean(p.getProperty("user.sso"));
        planUid = Long.parseLong(p.getProperty("plan.uid"));
        planName = p.getProperty("plan.name");
        planType = PlanAdministrationStructure.PlanType.valueOf(p.getProperty("plan.type"));
        destinationGuid = Long.parseLong(p.getProperty("destination.guid"));
        destinationName = p.getProperty("destination.name");
        stateFile = Path.of(p.getProperty("state"));
        logsDir = Path.of(p.getProperty("logs"));
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(SETTING)) {
                settings.put(key.substring(SETTING.length()), p.getProperty(key));
            }
        }
        settingsDate = Files.getLastModifiedTime(file).toMillis();
        secureDataKeyUpdateRequired = Boolean.parseBoolean(p.getProperty("secureDataKey.updateRequired"));
        storageGuid = p.getProperty("storage.guid") == null ? null : Long.valueOf(p.getProperty("storage.guid"));
        storagePort = Integer.parseInt(p.getProperty("storage.port", "0"));
        registrationKey = p.getProperty("deployment.registrationKey");
    }

    /** The guid of the computer that holds the plan's destination: the second storage server the file names, or the stand-in. */
    long holderGuid() {
        return storageGuid == null ? guid : storageGuid;
    }
}
