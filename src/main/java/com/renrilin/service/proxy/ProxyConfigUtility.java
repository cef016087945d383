package com.renrilin.service.proxy;

import com.renrilin.crypto.MD5Value;

import java.nio.file.Path;

/**
 *
 * Provide access to certain proxy operations. 1)Generate a checksum for the downloaded auto-proxy config file. 2)
 * Download a remote file. 3)determine the location where the downloaded file should be stored
 */
public interface ProxyConfigUtility {

    /**
     * The same path receives both downloaded files and copied local files. The service compares
     * its checksums to decide whether to post ProxyChangedEvent.
     */
    Path getLocalPACFilePath();

    /**
     *
     * @return the MD5Value of the local PAC file, or null if the checksum could not be determined.
     */
    MD5Value generateChecksum();

    /**
     * Download the provided URL and store it as the local PAC file if it is valid.
     *
     * @param url the URL of the PAC file
     *
     * @return true if the download was successful.
     * @throws NullPointerException if no URL is provided
     */
    boolean download(String url);
}
