/*
 * Implements the PAC cache operations. The cached file's path comes from AgentPaths and its
 * checksum from FileUtilityService. Downloads go to a temp file, which is copied over the cached
 * path only when PacFileValidatingReader yields content.
 */
package com.renrilin.service.proxy;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.DownloadUtility;
import com.lorbetec.net.proxy.pac.parser.PacFileValidatingReader;
import com.lorbetec.service.AgentPaths;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

import javax.inject.Inject;

class ProxyConfigUtilityImpl implements ProxyConfigUtility {

    private static final Logger log = LoggerFactory.getLogger(ProxyConfigUtilityImpl.class, "PROXY:: ");
    private final AgentPaths agentPaths;
    private final FileUtilityService fileUtilityService;
    private final DownloadUtility downloadUtility;

    @Inject
    public ProxyConfigUtilityImpl(AgentPaths agentPaths,
                                  FileUtilityService fileUtilityService,
                                  DownloadUtility downloadUtility) {
        this.agentPaths = agentPaths;
        this.fileUtilityService = fileUtilityService;
        this.downloadUtility = downloadUtility;
    }

    @Override
    public Path getLocalPACFilePath() {
        return agentPaths.getPacFile();
    }

    @Override
    public MD5Value generateChecksum() {
        try {
            Path pacFile = getLocalPACFilePath();
            // Returns null instead of throwing when reading fails with IOException;
            // handleRemotePacFile compares with Objects.equals, so a null before and a digest
            // after counts as a change.
            MD5Value md5Value = fileUtilityService.generateFileChecksum(pacFile.toFile());
            log.debug("Checksum of {} is {}", pacFile, md5Value);
            return md5Value;
        } catch (IOException e) {
            log.debug("Could not determine MD5 of downloaded PAC file: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public boolean download(String url) {
        // A null URL throws NullPointerException before any temp file is created, as the interface
        // states.
        Objects.requireNonNull(url);
        try {
            File tmpFile = fileUtilityService.createTempFile("LorbeTec_", ".pac");
            // A malformed URL throws MalformedURLException, which is an IOException, so it lands
            // in the first catch and returns false like a failed fetch.
            downloadUtility.download(new URL(url), tmpFile, null);

            // attempt to read the downloaded file, abort if it doesn't look right.
            var reader = new PacFileValidatingReader(tmpFile);
            // The copy into the cached path happens only when validated content is present, so an
            // invalid download leaves the cached file untouched.
            if (reader.getValidatedContent().isPresent()) {
                fileUtilityService.copyFile(tmpFile, getLocalPACFilePath().toFile());
                tmpFile.delete();
            }
            return true;
        } catch (IOException e) {
            log.infoWithDebugStack("Failed to retrieve remote PAC file from {}, not found.", e, url);
        } catch (Exception e) {
            log.warn("Failed to retrieve remote PAC file from {}", url, e);
        }
        return false;
    }

}
