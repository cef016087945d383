/*
 * Lists the USMT settings versions backed up from one source computer. GET first parses the
 * required sourceComputerGuid and the optional V1 data key. It then checks the prerequisites: the
 * OS version, a root install, LoadState.exe being present, and the license. If any check fails, it
 * returns an ordinary response with an empty list instead of an error. Otherwise the versions
 * command runs with the guid and the key, which may be null, and its list is wrapped in
 * WindowsSettingsVersionResponse and serialized to JSON.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.migration.MigrationService;
import com.ixlatra.service.migration.USMTGetSettingsVersionsBySourceComputerGuidCmd;
import com.ixlatra.service.migration.USMTGetSettingsVersionsBySourceComputerGuidCmd.SettingsVersionContent;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.core.CommandException;
import com.renrilin.licensedfeature.IsFeatureLicensedCmd;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the available Windows settings backups for a particular source computer.
 */
public class WindowsSettingsVersionRestHandler extends ARestHandler {

    private static final long serialVersionUID = 8528551894070918826L;
    private static final Logger log = LoggerFactory.getLogger(WindowsSettingsVersionRestHandler.class);
    protected static final String SOURCE_COMPUTER_GUID_REQUEST_PARAM = "sourceComputerGuid";
    protected static final String DATA_KEY_REQUEST_PARAM = "dataKey";

    private final Gson gson = new RestJsonBuilder().create();

    public WindowsSettingsVersionRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, null);
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        long sourceComputerGuid = queryParams.getLong(SOURCE_COMPUTER_GUID_REQUEST_PARAM);

        // The key is parsed before the prerequisite checks, so a malformed key string fails the
        // request even on a system that would get an empty list.
        String dataKeyString = queryParams.getStringOptional(DATA_KEY_REQUEST_PARAM);
        final IArchiveKey dataKey;
        if (dataKeyString != null) {
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            dataKey = serializer.deserialize(dataKeyString);
        } else {
            dataKey = null;
        }
        // A system that is not ready gets the same response shape as a computer with no backed-up
        // versions.
        if (!areUsmtPrerequisitesMet()) {
            return new HttpResponse(gson.toJson(new WindowsSettingsVersionResponse()));
        }
        List<SettingsVersionContent> settingsVersionContents = runtime
                .run(new USMTGetSettingsVersionsBySourceComputerGuidCmd(sourceComputerGuid, dataKey));

        WindowsSettingsVersionResponse windowsSettingsVersionResponse = new WindowsSettingsVersionResponse(
                settingsVersionContents);
        final String jsonResponse = gson.toJson(windowsSettingsVersionResponse);
        return new HttpResponse(jsonResponse);
    }

    @VisibleForTesting
    protected boolean areUsmtPrerequisitesMet()
    {
        // Checks stop at the first failure and log only that reason at info level. The license
        // command runs only after all local checks have passed.
        if (!SystemProperties.isOsVersionWindows7OrGreater()) {
            log.info("USMT is not available for the current system. OS must be windows 7 or greater. Current Os: {}",
                    SystemProperties.getOsDetails());
            return false;
        }

        if (!SystemProperties.isRootInstall()) {
            log.info("USMT is not available for the current system. LorbeTec is not installed as root (for everyone).");
            return false;
        }

        String missingUsmtDirectory = findMissingUsmtLoadStateDirectory();
        if (missingUsmtDirectory != null) {
            log.info("USMT is not available for the current system. USMT is not installed at the expected location. Expected Path to USMT: {}",
                    missingUsmtDirectory);
            return false;
        }

        if (!app.getRuntime().run(new IsFeatureLicensedCmd(LicensedFeature.USMT_INTEGRATION))) {
            log.info("Your license does not permit use of the USMT feature.");
            return false;
        }

        return true;
    }

    // returns the expected USMT directory when LoadState.exe is missing, otherwise null
    @VisibleForTesting
    protected String findMissingUsmtLoadStateDirectory()
    {
        final Path loadStatePath = MigrationService.Properties.USMT_PATH.getValue().resolve("LoadState.exe");
        if (!Files.exists(loadStatePath)) {
            return loadStatePath.getParent().toAbsolutePath().toString();
        }
        else {
            return null;
        }
    }

    /**
     * Response body for GET; Gson writes the list under the name settingsVersions.
     */
    protected static final class WindowsSettingsVersionResponse extends ARestResponse {
        protected List<SettingsVersionContent> settingsVersions;

        /**
         * Starts from an empty list, so the prerequisites-failed response serializes
         * settingsVersions as an empty array rather than null.
         */
        public WindowsSettingsVersionResponse() {
            settingsVersions = new ArrayList<SettingsVersionContent>();
        }

        public WindowsSettingsVersionResponse(List<SettingsVersionContent> settingsVersionContents) {
            settingsVersions = settingsVersionContents;
        }
    }
}
