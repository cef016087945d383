/*
 * Serves REST requests that list, fetch, edit, create and delete the backup sets held in the
 * service config under serviceBackup.backup.backupSets. GET serializes visible sets, and while the
 * app reports a legal hold it returns a separate copy in which in-use destinations are marked
 * locked. PUT parses the raw body once, routes it to a single-set or many-set path, and merges
 * only the JSON keys present into each stored set through updateBackupSet; it then reorders the
 * sets and saves. POST and DELETE add or remove a set and save, with extra refusals under legal
 * hold.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.core.CommandException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;
import com.renrilin.utils.Validate;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class BackupSetRestHandler extends ARestHandler
{
    private static final long serialVersionUID = -5654910043104369202L;
    private static final Logger log = LoggerFactory.getLogger(BackupSetRestHandler.class);

    /**
     * Top-level key of the many-sets PUT body; its value must be an array of backup set objects.
     */
    private static final String BACKUP_SETS = "backupSets";

    private final Gson gson;

    public BackupSetRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        // The same Gson built here reads every request body and writes every response, so whatever
        // these names exclude applies in both directions.
        jsonBuilder.excludeFields("publish", "convertVariables", "variablesConverted", "lastModified", "undetermined");

        gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, final QueryParams query) throws CommandException {
        // Read once so that every set in one response is judged against the same hold state; the
        // trace lines below query it again only for logging.
        boolean isUnderLegalHold = app.isUnderLegalHold();
        if (StringUtils.isBlank(id)) {
            List<BackupSetConfig> sets = new ArrayList<BackupSetConfig>();
            for (BackupSetConfig backupSetConfig : getConfig().serviceBackup.backup.backupSets.values()) {
                log.trace("getBackupSet: backupSetConfig={}, changesBlocked={}", backupSetConfig, app.isUnderLegalHold());
                // Hidden sets are skipped here and refused in the single-id lookup below, so a
                // client sees them as absent.
                if (backupSetConfig.isVisible()) {
                    // This may write a default name into the live config object, not into the
                    // copy, before serialization.
                    ensureDefaultBackupSetHasName(backupSetConfig);
                    BackupSetConfig newConfig = copyBackupSet(isUnderLegalHold, backupSetConfig);
                    sets.add(newConfig);
                }
            }
            String json = gson.toJson(sets);

            return new HttpResponse(json);
        }

        try {
            // An id such as "abc" throws NumberFormatException, which becomes a
            // BadRequestException below; a numeric id with no set or a hidden set gets a
            // BadRequestException with a different message.
            long idLong = Long.parseLong(id);
            BackupSetConfig backupSetConfig = getBackupSetConfig(idLong);
            log.trace("getBackupSet: backupSetConfig={}, changesBlocked={}", backupSetConfig, app.isUnderLegalHold());
            if (backupSetConfig == null || !backupSetConfig.isVisible()) {
                throw new BadRequestException("Unable to get backup set, no set for the given id. id=" + id);
            }
            ensureDefaultBackupSetHasName(backupSetConfig);
            BackupSetConfig newConfig = copyBackupSet(isUnderLegalHold, backupSetConfig);
            String json = gson.toJson(newConfig);
            return new HttpResponse(json);
        } catch (NumberFormatException nfe) {
            throw new BadRequestException("Unable to get backup set, id is not a number. id=" + id);
        }
    }

    /**
     * Without a hold, this returns the live config object itself, so callers must not modify the
     * result. Under a hold it round-trips the set through JSON to get a separate object. It then
     * locks each destination that has a TargetComputerUsage record for this set and destination
     * pair, so the lock flag appears only in the response and never in the stored config.
     */
    private BackupSetConfig copyBackupSet(boolean isUnderLegalHold, BackupSetConfig backupSetConfig) {
        if (!isUnderLegalHold) {
            return backupSetConfig;
        }
        BackupSetConfig newConfig = gson.fromJson(gson.toJson(backupSetConfig), BackupSetConfig.class);
        newConfig.destinations.values().stream()
            .filter(d -> {
                Optional<TargetComputerUsage> targetComputerUsage = app.getModel().getSocial().getTargetComputerUsageForBackupSetTargetComputerPair(BackupSetId.of(newConfig.getId()), ComputerGuid.of(d.getId()));
                return targetComputerUsage.isPresent();
            })
            .forEach(d -> {
                d.setLocked(true);
            });
        return newConfig;
    }

    /**
     * Only the default set whose name is locked and empty is filled, from a localized template
     * plus this computer's name. The lock is lifted just for the write and then restored. A set
     * that already has a name is left alone, so repeated GETs change nothing further.
     */
    private void ensureDefaultBackupSetHasName(BackupSetConfig backupSetConfig) {
        if (backupSetConfig.isDefault() && backupSetConfig.name.isLocked() && !backupSetConfig.name.hasValue()) {
            String defaultName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
            backupSetConfig.name.setLocked(false);
            backupSetConfig.name.setValue(defaultName);
            backupSetConfig.name.setLocked(true);
        }
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws CommandException {
        // Becomes true when a destination was removed, or when adding one reported a change;
        // saveConfigAndBlock is then used instead of app.saveConfig.
        boolean blockForAuthorityUpdate = false;

        // The parsed tree is kept because updateBackupSet decides which fields to copy by key
        // presence, which the bound BackupSetConfig cannot show.
        JsonElement rootElement = new JsonParser().parse(params.getRawJson());

        if (StringUtils.isNotBlank(id)) {
            blockForAuthorityUpdate = putSingleBackupSet(id, rootElement);
        } else {
            blockForAuthorityUpdate = putManyBackupSet(rootElement);
        }

        // This runs after every PUT, even when no set changed.
        getConfig().serviceBackup.backup.backupSets.reorderBackupSets();

        if (blockForAuthorityUpdate) {
            saveConfigAndBlock();
        } else {
            app.saveConfig();
        }
        // History is logged under UIController's simple name, not this handler's.
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

    private boolean putSingleBackupSet(String id, JsonElement rootElement) throws CommandException {
        BackupSetConfig newSet = gson.fromJson(rootElement, BackupSetConfig.class);

        // The id from the path replaces any id in the body, so the body cannot redirect the update
        // to another set.
        newSet.setId(Long.valueOf(id));
        if (app.isUnderLegalHold()) {
            validateBackupSetConfigForLegalHold(newSet);
        }

        return updateBackupSet(newSet, rootElement.getAsJsonObject());
    }

    /**
     * Expects {"backupSets": [...]}, and each element uses its own id. Under a hold, every element
     * is validated in a first pass before the second pass changes anything, so one refused set
     * leaves all sets untouched. Without a hold, a failure partway through leaves the earlier sets
     * merged in memory, while put never reaches its save.
     */
    private boolean putManyBackupSet(JsonElement rootElement) throws CommandException {
        boolean blockForAuthorityUpdate = false;
        JsonObject rootObject = rootElement.getAsJsonObject();

        JsonArray setsArray = rootObject.getAsJsonArray(BACKUP_SETS);
        if (setsArray == null) {
            throw new BadRequestException("Poorly formed request body. Expected an array of objects when putting many backup sets.");
        }

        if (app.isUnderLegalHold()) {
            for (JsonElement setElement : setsArray) {
                BackupSetConfig newSet = gson.fromJson(setElement, BackupSetConfig.class);
                validateBackupSetConfigForLegalHold(newSet);
            }
        }

        for (JsonElement setElement : setsArray) {
            BackupSetConfig newSet = gson.fromJson(setElement, BackupSetConfig.class);

            // The |= keeps the flag true once any set reports a destination change, while
            // updateBackupSet still runs for every element.
            blockForAuthorityUpdate |= updateBackupSet(newSet, setElement.getAsJsonObject());
        }

        return blockForAuthorityUpdate;
    }

    /**
     * Refuses a set marked removed, or the removal of any destination that has a
     * TargetComputerUsage record for this set, both with the same generic SYSTEM error.
     * Destinations without such a record may still be removed, and a null set passes.
     */
    private void validateBackupSetConfigForLegalHold(BackupSetConfig newSet) {
        if (newSet == null) {
            return;
        }

        if (newSet.isRemoved()) {
            throw new CommandException(CPErrors.Global.SYSTEM, "The operation could not be performed at this time.");
        }

        long removedCount = newSet.destinations.values().stream()
            .filter(d -> {
                Optional<TargetComputerUsage> targetComputerUsage = app.getModel().getSocial().getTargetComputerUsageForBackupSetTargetComputerPair(BackupSetId.of(newSet.getId()), ComputerGuid.of(d.getId()));
                return targetComputerUsage.isPresent() && d.isRemoved();
            })
            .count();

        log.trace("newSet={}, removedCount={}, changesBlocked={}", newSet, removedCount, app.isUnderLegalHold());

        if (removedCount > 0l) {
            throw new CommandException(CPErrors.Global.SYSTEM, "The operation could not be performed at this time.");
        }
    }

    /**
     * Merges newSet into the stored set with the same id, copying only fields whose key appears in
     * the raw JSON. Omitted keys therefore keep their stored values, even though Gson filled
     * newSet with defaults. validate runs before any mutation, so a refusal leaves the stored set
     * unchanged.
     */
    boolean updateBackupSet(BackupSetConfig newSet, JsonObject jsonObject) throws CommandException {
        log.info("PUT to BackupSet {}", newSet.getId());

        BackupSetConfig set = getBackupSetConfig(newSet.getId());

        if (set == null) {
            throw new BadRequestException("Poorly formed request body, no backup set found with id=" + newSet.getId());
        }

        boolean blockForAuthorityUpdate = false;

        validate(newSet, jsonObject);

        // Only destinations listed in the request are touched; stored destinations that are not
        // listed remain as they are.
        if (jsonObject.has("destinations")) {
            List<DestinationConfig> destinations = newSet.destinations.values();
            for (DestinationConfig dest : destinations) {
                ComputerGuid guid = ComputerGuid.of(dest.getId());
                if (dest.isRemoved()) {
                    // A removed destination always sets the flag, even if the stored set never
                    // held it.
                    blockForAuthorityUpdate = true;
                    set.destinations.remove(dest);
                    Computer destComputer = app.getComputer(dest.getId());
                    if (destComputer != null) {
                        HistoryLogger.info("History.UseDestination.stop", destComputer.getDisplayName(), guid);
                    } else {
                        log.warn("Unable to log stop using, missing destination {}.", dest.getId());
                    }
                } else {
                    // Incoming destinations are stored unlocked, whatever lock flag the client
                    // sent.
                    dest.setLocked(false);
                    // Only a true result from add sets the flag; a false result leaves any earlier
                    // true in place.
                    blockForAuthorityUpdate |= set.destinations.add(dest);
                    Computer destComputer = app.getComputer(dest.getId());
                    if (destComputer != null) {
                        HistoryLogger.info("History.UseDestination.start", destComputer.getDisplayName(), guid);
                    } else {
                        log.warn("Unable to log start using, missing destination {}.", dest.getId());
                    }
                }
            }
        }

        if (jsonObject.has("backupPaths")) {
            log.info("Adding backupPaths");
            JsonObject backupPathsJsonObject = jsonObject.getAsJsonObject("backupPaths");
            // The path set is rebuilt from the raw JSON tree and sorted, while userExcludes is
            // copied from the bound newSet.
            if (backupPathsJsonObject.has("pathSet")) {
                List<Path> paths = extractPathObjectsFromJson(backupPathsJsonObject);
                PathSet newPathSet = recreatePathSet(paths);
                set.backupPaths.pathSet.setValue(newPathSet);
            }
            if (backupPathsJsonObject.has("userExcludes")) {
                set.backupPaths.userExcludes.setValue(newSet.backupPaths.userExcludes.getValue());
            }
        }

        if (jsonObject.has("backupRunWindow")) {
            set.backupRunWindow.setValue(newSet.backupRunWindow.getValue());
        }

        if (jsonObject.has("name")) {
            // Validate and sanitize the backup set name
            String sanitizedName = sanitizeBackupSetInput(newSet.getName());
            newSet.setName(sanitizedName);
            set.setName(newSet.getName());
        }

        if (jsonObject.has("priority")) {
            set.priority.setValue(newSet.priority.getValue());
        }

        if (jsonObject.has("scanInterval")) {
            set.scanInterval.setValue(newSet.scanInterval.getValue());
        }

        if (jsonObject.has("scanTime")) {
            set.scanTime.setValue(newSet.scanTime.getValue());
        }

        if (jsonObject.has("compression")) {
            set.compression.setValue(newSet.compression.getValue());
        }

        if (jsonObject.has("watchFiles")) {
            set.watchFiles.setValue(newSet.watchFiles.getValue());
        }

        if (jsonObject.has("encryptionEnabled")) {
            set.encryptionEnabled.setValue(newSet.encryptionEnabled.getValue());
        }

        if (jsonObject.has("backupOpenFiles")) {
            set.backupOpenFiles.setValue(newSet.backupOpenFiles.getValue());
        }

        if (jsonObject.has("dataDeDuplication")) {
            set.dataDeDuplication.setValue(newSet.dataDeDuplication.getValue());
        }

        if (jsonObject.has("dataDeDupAutoMaxFileSizeForWan")) {
            set.dataDeDupAutoMaxFileSizeForWan.setValue(newSet.dataDeDupAutoMaxFileSizeForWan.getValue());
        }

        if (jsonObject.has("dataDeDupAutoMaxFileSize")) {
            set.dataDeDupAutoMaxFileSize.setValue(newSet.dataDeDupAutoMaxFileSize.getValue());
        }

        // This runs on every update, even when backupPaths was not sent, and stamps the stored
        // path set with this machine's OS.
        set.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());

        return blockForAuthorityUpdate;
    }

    /**
     * Returns null for an unknown id; callers check for that.
     */
    protected BackupSetConfig getBackupSetConfig(Long setId) {
        return getConfig().serviceBackup.backup.backupSets.get(setId);
    }

    /**
     * Destination edits require a connected authority peer (getCPC). A destination with no known
     * computer only logs a warning and is still accepted. keepDeleted and keepDeletedMinutes must
     * be sent together. keepDeleted=true with 0 minutes passes, and so does false with 1440
     * minutes. true with 1440 is refused, and so is false with 0.
     */
    private void validate(BackupSetConfig newSet, JsonObject jsonObject) throws CommandException {
        if (jsonObject.has("destinations")) {
            RemotePeer cpcPeer = app.getPeer().getCPC();
            if (cpcPeer == null || !cpcPeer.isConnected()) {
                String msg = "Unable to update destinations, authority not online.";
                log.warn("Unable to update destinations, authority not online.");
                throw new CommandException(CPErrors.Global.CPC_UNAVAILABLE, "Unable to update destinations, authority not online.");
            }
            List<DestinationConfig> destinations = newSet.destinations.values();
            for (DestinationConfig dest : destinations) {
                Computer computer = app.getComputer(dest.getId());
                if (computer == null) {
                    log.warn("Unable to add destination {}, no computer found for destination in social network.", dest.getId());
                }
            }
        }
        log.debug("Validating retention policy: {}", jsonObject);
        if (jsonObject.has("retentionPolicy")) {
            JsonObject policyJsonObject = jsonObject.getAsJsonObject("retentionPolicy");
            if (policyJsonObject.has("keepDeleted")) {
                if (!policyJsonObject.has("keepDeletedMinutes")) {
                    log.debug("No keepDeletedMinutes config");
                    throw new CommandException(CPErrors.Config.INVALID_CONFIG, "keepDeletedMinutes must be specified when keepDeleted is");
                }
                // The checked values come from the bound newSet; the JSON tree is used only to
                // test which keys are present.
                boolean keepDeleted = newSet.retentionPolicy.keepDeleted.getValue();
                int keepDeletedMinutes = newSet.retentionPolicy.keepDeletedMinutes.getValue();
                log.debug("keepDeleted={} keepDeletedMinutes={}", keepDeleted, keepDeletedMinutes);
                // Raise an exception if the settings conflict
                if ((keepDeleted && keepDeletedMinutes != 0) || (!keepDeleted && keepDeletedMinutes == 0)) {
                    throw new CommandException(CPErrors.Config.INVALID_CONFIG, "keepDeleted and keepDeletedMinutes config conflict: keepDeleted={} keepDeletedMinutes={}",
                        keepDeleted, keepDeletedMinutes);
                }
            } else if (policyJsonObject.has("keepDeletedMinutes")) {
                log.debug("No keepDeleted config");
                throw new CommandException(CPErrors.Config.INVALID_CONFIG, "keepDeleted must be specified when keepDeletedMinutes is");
            }
        } else {
            log.debug("No interesting config");
        }
    }

    /**
     * Validates and sanitizes the backup set name
     */
    private String sanitizeBackupSetInput(String input) {
        return Validate.filter(input);
    }

    /**
     * Sorts the caller's list in place by Path's natural order, then loads it into a new PathSet,
     * so the stored set is replaced outright rather than merged.
     */
    PathSet recreatePathSet(List<Path> paths) {
        PathSet newPathSet = new PathSet();
        Collections.sort(paths);
        newPathSet.addPaths(paths);
        return newPathSet;
    }

    /**
     * Should be a List of Path objects
     */
    List<Path> extractPathObjectsFromJson(JsonObject backupPaths) {
        log.debug("Attempting to extract paths from JSON={}", backupPaths);
        if (!backupPaths.has("pathSet")) {
            log.info("Missing pathSet element from backupPaths={}", backupPaths);
            return new ArrayList<Path>();
        }

        JsonObject pathSet = backupPaths.getAsJsonObject("pathSet");
        if (!pathSet.has("value")) {
            log.info("Missing value element from pathSet={}");
            return new ArrayList<Path>();
        }

        JsonObject value = pathSet.getAsJsonObject("value");
        if (!value.has("paths")) {
            log.info("Missing paths element from pathSet.value={}", value);
            return new ArrayList<Path>();
        }

        // The anonymous TypeToken subclass keeps the generic type List<Path> available at runtime,
        // so Gson builds Path elements rather than maps.
        List<Path> paths = gson.fromJson(value.get("paths"), new TypeToken<List<Path>>()
        {
        }.getType());
        log.debug("Extracted paths={}", paths);

        return paths;
    }


    @Override
    public HttpResponse post(BodyParams params, final HttpServletRequest request) throws CommandException {
        BackupSetConfig newSet = gson.fromJson(params.getRawJson(), BackupSetConfig.class);

        // Any id sent in the body is replaced by a freshly generated one, and the name is filtered
        // before the set is stored.
        newSet.setId(UniqueId.generateId());
        // Validate and sanitize the backup set name
        String sanitizedName = sanitizeBackupSetInput(newSet.getName());
        newSet.setName(sanitizedName);

        // The largest int priority is assigned regardless of what the body contains.
        newSet.setPriority(Integer.MAX_VALUE);

        if (app.isUnderLegalHold()) {
            validateBackupSetConfigForLegalHold(newSet);
        }

        getConfig().serviceBackup.backup.backupSets.add(newSet);

        // New sets always take the blocking save, as destination changes do in put; the response
        // then echoes the stored set, including its new id.
        saveConfigAndBlock();

        String jsonResponse = gson.toJson(newSet);

        return new HttpResponse(jsonResponse);
    }

    @Override
    public HttpResponse delete(String bsIdString, Map<String, String[]> parameterMap) throws CommandException {
        // A blank id is refused with MethodNotAllowedException, so no request can delete every
        // set.
        if (StringUtils.isBlank(bsIdString)) {
            // disallow delete all
            throw new MethodNotAllowedException("delete all attempt to delete empty BackupSetId");
        }

        long bsId = Long.parseLong(bsIdString);
        // Deleting the default backup set isn't supported
        if (bsId == 1l) {
            throw new BadRequestException("Unable to delete backup set, deleting the default backup set isn't supported.");
        }

        // Under a hold, deletion is refused if any destination's usage record has archive type
        // ARCHIVE_V3. Other archive types, and ids not found here, fall through to the removal
        // below.
        if (app.isUnderLegalHold()) {
            BackupSetConfig bsc = getBackupSetConfig(bsId);
            if (bsc != null) {
                long v3Count = bsc.destinations.values().stream()
                        .filter(d -> {
                            Optional<TargetComputerUsage> targetComputerUsage = app.getModel().getSocial().getTargetComputerUsageForBackupSetTargetComputerPair(BackupSetId.of(bsc.getId()), ComputerGuid.of(d.getId()));
                            return targetComputerUsage.isPresent() && targetComputerUsage.get().getArchiveType() == ArchiveType.ARCHIVE_V3;
                        })
                        .count();
                if (v3Count > 0) {
                    throw new CommandException(CPErrors.Global.SYSTEM, "The operation could not be performed at this time.");
                }
            }
        }

        // remove reports false for an unknown id, which becomes a BadRequestException; the config
        // is saved only after a successful removal.
        boolean removed = getConfig().serviceBackup.backup.backupSets.remove(bsId);
        if (!removed) {
            throw new BadRequestException("Unable to delete backup set, incorrect id - " + bsId);
        }
        app.saveConfig();

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

}
