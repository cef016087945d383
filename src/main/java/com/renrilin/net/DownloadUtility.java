/*
 * Downloads a URL to a local file through a requester built for each call from the injected
 * RestRequestService, following redirects and sending an optional Authorization header.
 * getBasicAuthHeader builds a Basic value that can be passed in as that header. A download that
 * ends with any status other than 200 raises IOException instead of returning the file.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RestRequestBuilder;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.utils.Stopwatch;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class DownloadUtility {
    private static final Logger log = LoggerFactory.getLogger(DownloadUtility.class);

    @Inject
    private final RestRequestService restRequestService;

    @Inject
    public DownloadUtility(final RestRequestService restRequestService) {
        this.restRequestService = restRequestService;
    }

    @SuppressFBWarnings(value = "WEAK_FILENAMEUTILS",
                        justification = "Using modern version of Java immune to null byte injection.")
    public File download(final URL url, File outputPath, String authHeaderValue) throws IOException {
        Objects.requireNonNull(url);
        Objects.requireNonNull(outputPath);
        // 60 000 ms, a one minute limit that applies to connecting only; no other timeout is set
        // here.
        final long CONNECTION_TIMEOUT_MS = 60_000l;
        // A directory target gets the last segment of the URL path as its file name, so /tmp with
        // path /files/a.zip gives /tmp/a.zip. A path that does not exist is used as the file
        // itself.
        if (outputPath.exists() && outputPath.isDirectory()) {
            String filename = FilenameUtils.getName(url.getPath());
            outputPath = new File(outputPath, filename);
        }
        log.debug("Downloading {} to {} (CONNECTION_TIMEOUT={})", url, outputPath, CONNECTION_TIMEOUT_MS);
        Stopwatch stopwatch = new Stopwatch();
        IRestRequester restRequester = restRequestService.newBuilder()
                                                         .urlPrefix(url.toString())
                                                         .connectTimeoutMs(CONNECTION_TIMEOUT_MS)
                                                         .build();
        // The whole URL is the prefix, so the relative path passed to download is empty.
        RestRequestBuilder requestBuilder = restRequester.download("", outputPath.getPath()).allowRedirects(true);
        // isNotBlank also rejects null, so a null or whitespace value sends no header.
        if (StringUtils.isNotBlank(authHeaderValue)) {
            requestBuilder.header("Authorization", authHeaderValue);
        }
        IRestResponse response = requestBuilder.execute();
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            log.error("Failed to download {}, received response code {}", url, response.getStatus());
            throw new IOException("Failed to download, non-200 HTTP response code");
        }
        // The logged length is the size in bytes of the file written at outputPath.
        log.debug("Done downloading - time(ms)={}: {} to {} ({})", stopwatch.stop(), url, outputPath, outputPath.length());
        return outputPath;
    }

    /**
     * Rejects a blank username or password with IllegalArgumentException, then Base64-encodes the
     * UTF-8 bytes of username:password; user and pass give Basic dXNlcjpwYXNz.
     */
    public String getBasicAuthHeader(String username, String password) {
        Preconditions.checkArgument(StringUtils.isNotBlank(username), "Unable to build auth header, username missing.");
        Preconditions.checkArgument(StringUtils.isNotBlank(password), "Unable to build auth header, password missing.");
        String creds = username + ":" + password;
        byte[] bytes = creds.getBytes(StandardCharsets.UTF_8);
        String encoded = Base64.getEncoder().encodeToString(bytes);
        return "Basic " + encoded;
    }
}
