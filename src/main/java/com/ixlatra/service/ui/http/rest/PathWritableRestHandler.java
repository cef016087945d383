/*
 * Checks a batch of folder paths for write access. POST parses a list of paths from the raw JSON
 * body, runs testFolderAccessible on each one and returns a map from each path to true or false. A
 * path counts as writable only if it is non-blank, exists and passes a WriteAccessTest. Any
 * failure in that test yields false rather than an error.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PathWritableRestHandler extends ARestHandler {
    private static final long serialVersionUID = -1005455855131137277L;
    private static final Logger log = LoggerFactory.getLogger(PathWritableRestHandler.class);

    private final Gson gson = new RestJsonBuilder().create();
    /**
     * Static and non-final, so every instance shares it, and so does the static test method below.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    public PathWritableRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse post(final BodyParams params, HttpServletRequest request) throws CommandException, JsonParseException {
        // If the body omits paths, the field initializer leaves an empty list and the response is
        // an empty map.
        final PathWritableRequest req = gson.fromJson(params.getRawJson(), PathWritableRequest.class);

        // The HashMap is keyed by path, so a path sent twice appears once, and the response order
        // does not follow the request order.
        final Map<String, Boolean> folderStates = new HashMap<>();
        req.paths.forEach(folder ->
                folderStates.put(folder, testFolderAccessible(folder))
        );

        final PathWritableResponse response = new PathWritableResponse();
        response.paths = folderStates;
        final String body = gson.toJson(response, PathWritableResponse.class);
        return new HttpResponse(body);
    }

    private static boolean testFolderAccessible(String folder) {
        if (StringUtils.isBlank(folder)) {
            return false;
        }

        // Relative paths resolve against the process working directory when the absolute path is
        // taken for the write test.
        final File f = fileUtilityService.newFile(folder);
        if (!f.exists()) {
            log.debug("Folder doesn't exist, folder={}", f);
            return false;
        }

        try {
            WriteAccessTest writeTest = new WriteAccessTest(f.getAbsolutePath());
            writeTest.performTest();
            return true;
        } catch (Throwable e) {
            log.debug("Unable to write to folder={}", f);
            return false;
        }
    }

    private static final class PathWritableRequest {
        List<String> paths = List.of();
    }

    private static final class PathWritableResponse extends ARestResponse {
        Map<String, Boolean> paths = Map.of();
    }
}
