/*
 * Validates a local folder as a backup destination for a device and reports any archive already
 * there. GET reads path and deviceGuid, and on a Mac it maps the root "/" to a root path named
 * after the volume. The folder must be an existing readable and writable directory that passes a
 * write test and is not already used as a drive path. The handler then looks for an archive under
 * path/deviceGuid/ and returns its properties. Otherwise it returns an error response whose status
 * and error codes are set through createErrorResponse.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.InvalidArchiveException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class LocalArchiveRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4542796092063834509L;
    private final static Logger log = LoggerFactory.getLogger(LocalArchiveRestHandler.class);

    private final Gson gson;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public LocalArchiveRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        String pathStr = queryParams.getString("path");
        long deviceGuid = queryParams.getLong("deviceGuid");

        // Special case Mac OSX root
        boolean isMac = SystemProperties.isOs(Os.Macintosh);
        boolean isRoot = "/".equals(pathStr);
        Path pathInfo = new Path(pathStr, true);
        // On macOS a request for "/" is replaced with a MacRootRemotePath named after the volume
        // whose root is "/"; if several volumes match, the last one found is used.
        if (isMac && isRoot) {
            List<Volume> roots = VolumeEnumerator.getVolumes();
            for (Volume v : roots) {
                if (v.getRootDir().getAbsolutePath().equals("/")) {
                    // System or boot drive
                    String rootName = v.getName();
                    pathInfo = new MacRootRemotePath(rootName, fileUtilityService.newFile("/"));
                }
            }
        }

        // getSafePath is the form used for file system access, while getComparePath is used
        // further down for the already-used check.
        File file = fileUtilityService.newFile(pathInfo.getSafePath());
        if (fileUtilityService.isDirectory(file) && file.exists() && file.canRead() && file.canWrite()) {

            try {
                // Beyond the permission flags, a real write test is run, and any Throwable it
                // raises is reported as an invalid path.
                WriteAccessTest test = new WriteAccessTest(pathInfo.getSafePath());
                test.performTest();
            } catch (Throwable e) {
                return createErrorResponse(400, CPErrors.Global.INVALID_MANIFEST_PATH);
            }

            if (app.getBackupController().isDrivePathUsed(pathInfo.getComparePath())) {
                return createErrorResponse(400, CPErrors.Global.DRIVE_PATH_ALREADY_USED);
            }

            try {
                // For the path /Volumes/Backup and guid 42, this looks for an archive in
                // /Volumes/Backup/42/.
                String archivePath = pathInfo.getSafePath() + "/" + deviceGuid + "/";
                Properties archiveProperties = app.getBackupController().findArchive(archivePath);
                LocalArchiveResponse response = new LocalArchiveResponse();
                // Only non-empty properties replace the response's default empty Properties
                // object.
                if (LangUtils.hasElements(archiveProperties)) {
                    response.archiveProperties = archiveProperties;
                }

                String json = this.gson.toJson(response, LocalArchiveResponse.class);
                return new HttpResponse(json);
            } catch (InvalidArchiveException e) {
                log.warn(e.getMessage());
                return createErrorResponse(400, CPErrors.Import.INVALID_ARCHIVE);
            } catch (Throwable e) {
                log.warn(e.toString(), e);
                return createErrorResponse(500, CPErrors.Global.SYSTEM);
            }
        }

        // Reached when the path is not an existing, readable and writable directory.
        return createErrorResponse(400, CPErrors.Global.INVALID_MANIFEST_PATH);
    }

    /**
     * Wrapper to create a properly formatted error HTTP response
     * 
     * @param status HTTP status code
     * @param errors list of error codes
     */
    private HttpResponse createErrorResponse(int status, Enum<?>... errors) {
        // Error responses use the same LocalArchiveResponse type as success, so clients read both
        // bodies the same way.
        LocalArchiveResponse response = new LocalArchiveResponse();
        response.addError(errors);
        String json = this.gson.toJson(response, LocalArchiveResponse.class);
        log.info("LocalArchive :", json);
        return new HttpResponse(status, json);
    }

    /**
     * archiveProperties starts as an empty Properties, so error bodies and empty results still
     * carry the field.
     */
    private static final class LocalArchiveResponse extends ARestResponse {
        private Properties archiveProperties = new Properties();
    }
}
