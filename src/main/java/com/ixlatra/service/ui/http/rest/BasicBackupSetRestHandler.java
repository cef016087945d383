/*
 * Serves a read-only, reduced view of backup sets over REST, either the whole list or one set by
 * numeric id. Each set is flattened into a BasicBackupSet holding its id, name, priority, whether
 * any paths exist, its run window and its destination ids. Hidden sets are treated as absent, and
 * the default set first gets a generated name if its locked name is empty. checkAuthorized is
 * overridden with an empty body, so that check never rejects a request here.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BasicBackupSetRestHandler extends ARestHandler
{
    private static final long serialVersionUID = 8619070027474120816L;
    private static final Logger log = LoggerFactory.getLogger(BasicBackupSetRestHandler.class);

    private final Gson gson;

    public BasicBackupSetRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // No fields are excluded, unlike in BackupSetRestHandler, so the plain BasicBackupSet
        // fields are all written.
        gson = jsonBuilder.create();
    }

    /**
     * No authorization check is done for this handler.
     */
    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
    }

    @Override
    public HttpResponse get(String id, final QueryParams query) throws CommandException {
        log.debug("GET {}", id);

        // With no id, every visible set is listed; otherwise the id must parse as a long, and a
        // non-number, unknown or hidden set gives BadRequestException.
        if (!LangUtils.hasValue(id)) {
            List<BasicBackupSet> sets = new ArrayList<BasicBackupSet>();
            for (BackupSetConfig setConfig : getConfig().serviceBackup.backup.backupSets.values()) {
                if (setConfig.isVisible()) {
                    ensureDefaultBackupSetHasName(setConfig);
                    BasicBackupSet set = new BasicBackupSet(setConfig);
                    sets.add(set);
                }
            }
            String json = gson.toJson(sets);
            return new HttpResponse(json);
        }

        try {
            long idLong = Long.parseLong(id);
            BackupSetConfig setConfig = getConfig().serviceBackup.backup.backupSets.get(idLong);
            if (setConfig == null || !setConfig.isVisible()) {
                throw new BadRequestException("Unable to get backup set, no set for the given id. id=" + id);
            }
            ensureDefaultBackupSetHasName(setConfig);
            BasicBackupSet set = new BasicBackupSet(setConfig);

            String json = gson.toJson(set);
            return new HttpResponse(json);
        } catch (NumberFormatException nfe) {
            throw new BadRequestException("Unable to get backup set, id is not a number. id=" + id);
        }
    }

    /**
     * This follows the same rule as BackupSetRestHandler and writes the name into the live config
     * object, so it persists beyond this response.
     */
    private void ensureDefaultBackupSetHasName(BackupSetConfig backupSetConfig) {
        if (backupSetConfig.isDefault() && backupSetConfig.name.isLocked() && !backupSetConfig.name.hasValue()) {
            String defaultName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
            backupSetConfig.name.setLocked(false);
            backupSetConfig.name.setValue(defaultName);
            backupSetConfig.name.setLocked(true);
        }
    }

    /**
     * Gson writes these fields by name. Ids are decimal strings, so destination 42 appears as
     * "42". destinations is a HashSet, so its JSON order is not fixed.
     */
    static final class BasicBackupSet
    {
        String id;
        String name;
        Integer priority;
        boolean pathsExist;
        RunWindow schedule;
        Set<String> destinations = Sets.newHashSet();

        public BasicBackupSet(BackupSetConfig config) {
            this.id = config.getId().toString();
            this.name = config.getName();
            this.priority = config.priority.getValue();
            this.pathsExist = !config.backupPaths.pathSet.isEmpty();
            this.schedule = config.backupRunWindow.getValue();
            for (Long guid : config.destinations.keySet()) {
                destinations.add("" + guid);
            }
        }
    }
}
