// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.event.Event;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.service.config.ServiceConfigService;
import com.google.inject.ProvidedBy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The service's config: its sections and top-level items, kept as XML in my.service.xml over the
 * defaults of default.service.xml in the conf folder. Injected, it is the service's own (ServiceConfigService).
 */
@ProvidedBy(ServiceConfigService.class)
public class ServiceConfig {

    private static final Logger log = LoggerFactory.getLogger(ServiceConfig.class);

    static final String ROOT = "config";
    private static final String DEFAULT_CONFIG = "default.service.xml";

    public static final class Events {

        private Events() {
        }

        public static class JavaMemoryHeapMaxEvent extends Event {
            public JavaMemoryHeapMaxEvent() {
                super(null);
            }
        }

        public static class SystrayOnStartupModifiedEvent extends Event {
            public SystrayOnStartupModifiedEvent() {
                super(null);
            }
        }

        public static class UserHomeModifiedEvent extends Event {
            public UserHomeModifiedEvent() {
                super(null);
            }
        }

        public static class UserIdleDelayModifiedEvent extends Event {
            public UserIdleDelayModifiedEvent() {
                super(null);
            }
        }
    }

    /**
     * An item kept as the name of an enum constant.
     */
    public static class EnumItem<E extends Enum<E>> extends ConfigItem<String> {

        private final transient Class<E> type;

        public EnumItem(Class<E> type, E defaultValue) {
            super(defaultValue == null ? null : defaultValue.name());
            this.type = type;
        }

        public E get() {
            final String name = getValue();
            return StringUtils.isBlank(name) ? null : Enum.valueOf(type, name);
        }

        public void set(E value) {
            setValue(value == null ? null : value.name());
        }
    }

    /**
     * An item kept as a comma separated set of flags.
     */
    public static class FlagsItem<E extends Enum<E>> extends ConfigItem<String> {

        public FlagsItem() {
            super(null);
        }

        public boolean is(E flag) {
            return flags().contains(flag.name());
        }

        public void add(E flag) {
            final Set<String> flags = flags();
            if (flags.add(flag.name())) {
                setValue(String.join(",", flags));
            }
        }

        private Set<String> flags() {
            final String value = getValue();
            return StringUtils.isBlank(value) ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(value.split(",")));
        }
    }

    private final transient File file;
    private final transient Path confPath;
    private final transient String appName;
    private long version;

    public final ServiceUIConfig serviceUI = new ServiceUIConfig();
    public final ServicePeerConfig servicePeer = new ServicePeerConfig();
    public final ServiceBackupConfig serviceBackup = new ServiceBackupConfig();
    public final MigrationConfig migrationConfig = new MigrationConfig();
    public final SocialNetworkConfig socialNetwork = new SocialNetworkConfig();

    public final ConfigItem<Long> configDateMs = new ConfigItem<>(null);
    public final ConfigItem<Long> installVersion = new ConfigItem<>(null);
    public final ConfigItem<String> location = new ConfigItem<>("0.0.0.0:4242");
    public final ConfigItem<String> userHome = new ConfigItem<>(null);
    public final ConfigItem<Long> userIdleDelay = new ConfigItem<>(15L * 60 * 1000);
    public final ConfigItem<Boolean> systrayOnStartup = new ConfigItem<>(true);
    public final ConfigItem<String> javaMemoryHeapMax = new ConfigItem<>(null);
    public final ConfigItem<Boolean> windowsPriorityBoost = new ConfigItem<>(false);
    public final EnumItem<MacIOPriority> macIOPriority = new EnumItem<>(MacIOPriority.class, null);
    public final EnumItem<OrgType> orgType = new EnumItem<>(OrgType.class, OrgType.ENTERPRISE);
    public final FlagsItem<HelpNovice> helpNovice = new FlagsItem<>();

    /**
     * @param file the file the config is saved to; null for a config that only lives in memory
     * @param confPath the conf folder, which holds the default config
     * @param appName the name of the application the config belongs to
     */
    public ServiceConfig(File file, Path confPath, String appName) {
        this.file = file;
        this.confPath = confPath;
        this.appName = appName;
    }

    public Path getConfPath() {
        return confPath;
    }

    public File getDefaultConfig() {
        return confPath.resolve(DEFAULT_CONFIG).toFile();
    }

    public long getVersion() {
        return version;
    }

    public ServiceBackupConfig getServiceBackupConfig() {
        return serviceBackup;
    }

    public ConfigItem<String> getUserHome() {
        return userHome;
    }

    /**
     * The address and port the service listens on for its peers.
     */
    public ILocation getLocation() {
        return new Location(location.getValue());
    }

    /**
     * Reads the default config, writing it first when it is missing (the built-in defaults with the
     * installed default config, the one in {@link AppConfig.AppConfigProperties#DEFAULT_PATH}, over
     * them), then the saved config over it, and stamps the version that reads it.
     */
    public void load(long version) throws Exception {
        final File defaults = getDefaultConfig();
        if (!defaults.exists()) {
            Files.createDirectories(confPath);
            final ServiceConfig initial = new ServiceConfig(null, confPath, appName);
            final Path installed = AppConfig.AppConfigProperties.DEFAULT_PATH.getValue().resolve(DEFAULT_CONFIG);
            if (Files.isRegularFile(installed)) {
                ConfigXml.fromXml(Files.readString(installed, StandardCharsets.UTF_8), initial);
            }
            Files.writeString(defaults.toPath(), ConfigXml.toXml(ROOT, initial, true), StandardCharsets.UTF_8);
        }
        ConfigXml.fromXml(Files.readString(defaults.toPath(), StandardCharsets.UTF_8), this);
        if (file != null && file.exists()) {
            ConfigXml.fromXml(Files.readString(file.toPath(), StandardCharsets.UTF_8), this);
        }
        if (installVersion.getValue() == null) {
            installVersion.setValue(version);
        }
        // Unless a config names it, the engine's cache folder is the one beside the conf folder (the agent's cache
        // directory); deauthorizing empties it.
        if (!serviceBackup.backup.cachePath.hasValue()) {
            serviceBackup.backup.cachePath.setValue(confPath.toAbsolutePath().resolveSibling("cache").toString());
        }
        this.version = version;
    }

    /**
     * Writes the config to its file; full also writes the items left at their defaults.
     */
    public void save(boolean full) {
        if (file == null) {
            return;
        }
        try {
            toXml(file, full);
        } catch (IOException e) {
            log.error("Unable to save config to {}", file, e);
        }
    }

    public void toXml(File target, boolean full) throws IOException {
        final File out = target.isDirectory() ? new File(target, file != null ? file.getName() : "my.service.xml") : target;
        final Path tmp = out.toPath().resolveSibling(out.getName() + ".tmp");
        Files.writeString(tmp, toXmlString(full), StandardCharsets.UTF_8);
        Files.move(tmp, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public String toXmlString() {
        return toXmlString(false);
    }

    public String toXmlString(boolean full) {
        return ConfigXml.toXml(ROOT, this, full);
    }

    public void fromXml(String xml, ConfigProperties props) throws Exception {
        ConfigXml.fromXml(xml, this);
    }

    /**
     * Takes the config the authority sent over this one; an unnamed default backup set gets the
     * given name.
     */
    public void applyConfig(String xml, String defaultBackupSetName, boolean adopting, ConfigProperties props) {
        try {
            log.info("Applying config, adopting={}", adopting);
            fromXml(xml, props);
            nameDefaultBackupSet(defaultBackupSetName);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid config XML", e);
        }
    }

    /**
     * Takes the authority's default config: its values apply where this config has none of its own.
     */
    public void applyDefaultConfig(String xml, String defaultBackupSetName) {
        try {
            final String mine = toXmlString();
            ConfigXml.fromXml(xml, this);
            ConfigXml.fromXml(mine, this);
            nameDefaultBackupSet(defaultBackupSetName);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid default config XML", e);
        }
    }

    private void nameDefaultBackupSet(String name) {
        for (BackupSetConfig set : serviceBackup.getBackupConfig().getBackupSetsConfigMap().values()) {
            if (set.isDefault() && !set.name.hasValue()) {
                set.name.setValue(name);
            }
        }
    }

    /**
     * Moves the user home; forced also when the item is locked.
     */
    public void applyUserHomeChange(String newUserHome, String oldUserHome, boolean force) {
        if (StringUtils.equals(newUserHome, oldUserHome) || (userHome.isLocked() && !force)) {
            return;
        }
        log.info("User home changed from {} to {}", oldUserHome, newUserHome);
        final boolean locked = userHome.isLocked();
        userHome.setLocked(false);
        userHome.setValue(newUserHome);
        userHome.setLocked(locked);
    }

    public void incrementConfigDate(int by) {
        final Long date = configDateMs.getValue();
        configDateMs.setValue((date == null ? 0L : date) + by);
    }

    public void log() {
        log.info("CONFIG {} version={}, file={}\n{}", appName, version, file, ConfigXml.masked(toXmlString()));
    }
}
