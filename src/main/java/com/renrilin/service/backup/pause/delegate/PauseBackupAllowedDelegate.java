/*
 * Decides whether a backup set may be paused by comparing its configured type with the type names
 * listed in the ALLOWED_PAUSE_TYPES general setting. A set id is resolved to its type through the
 * backup service's current config. The allowed-type set is rebuilt from the settings manager on
 * every call instead of being cached, so each check sees the current setting.
 */
package com.renrilin.service.backup.pause.delegate;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.backup.settings.EnginePauseSettings;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.settings.ISettingsManager;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class PauseBackupAllowedDelegate implements IPauseBackupAllowedDelegate {
    private static final Logger log = LoggerFactory.getLogger(PauseBackupAllowedDelegate.class);

    private final BackupService backupService;
    private final ISettingsManager settingsManager;

    @Inject
    public PauseBackupAllowedDelegate(BackupService backupService, ISettingsManager settingsManager) {
        this.backupService = backupService;
        this.settingsManager = settingsManager;
    }

    @Override
    public boolean isPauseBackupAllowed(BackupSetId backupSetId) {
        // An id with no config yields false rather than an exception, so unknown ids are treated
        // as not pausable.
        final Optional<BackupSetType> pauseType = getBackupSetType(backupSetId);
        if (!pauseType.isPresent()) {
            log.warn("No backupSet for id {}", backupSetId);
            return false;
        }
        final Set<BackupSetType> typesAllowed = getAllowedBackupSetTypes();
        return typesAllowed.contains(pauseType.get());
    }

    @Override
    public Optional<BackupSetType> getBackupSetType(BackupSetId backupSetId) {
        // The config is fetched from the backup service on each call, and the lookup uses the
        // primitive form of the id.
        Optional<BackupSetConfig> backupSetConfigOptional = backupService.getConfig().backupSets.getBackupSetById(backupSetId.asPrimitive());
        if (!backupSetConfigOptional.isPresent()) {
            log.warn("No backupSetConfig for id {}", backupSetId);
            return Optional.empty();
        }
        final BackupSetConfig backupSetConfig = backupSetConfigOptional.get();
        return Optional.of(backupSetConfig.getType());
    }

    @Override
    public Set<BackupSetId> getAllowedBackupSetIds() {
        final Set<BackupSetType> typesAllowed = getAllowedBackupSetTypes();
        // Returning early skips the scan over every backup set config when no type is allowed.
        if (typesAllowed.isEmpty()) {
            log.debug("No allowed types");
            return Collections.emptySet();
        }
        // Keeps only the configs whose type is in the allowed set and wraps their primitive ids
        // back into BackupSetId keys. For example, if only type A is allowed and the sets are 1 of
        // type A and 2 of type B, the result is {1}.
        return backupService.getConfig().backupSets.values()
                                                   .stream()
                                                   .filter(config -> typesAllowed.contains(config.getType()))
                                                   .map(BackupSetConfig::getId)
                                                   .map(BackupSetId::of)
                                                   .collect(Collectors.toSet());
    }

    @Override
    public Set<BackupSetType> getAllowedBackupSetTypes() {
        List<String> pauseBackupTypes = settingsManager.getGeneralSetting(EnginePauseSettings.ALLOWED_PAUSE_TYPES);
        // A missing setting means no type is allowed, so every set is reported as not pausable.
        if (pauseBackupTypes == null) {
            return Collections.emptySet();
        }
        // Each configured string is mapped through BackupSetType::fromString, and a name listed
        // twice collapses into a single entry of the set.
        return pauseBackupTypes.stream().map(BackupSetType::fromString).collect(Collectors.toSet());
    }

}
