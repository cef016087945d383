/*
 * Creates a validating reader for a PAC file using the given file utilities.
 */
package com.lorbetec.net.proxy.pac.parser;

import com.renrilin.io.FileUtilityService;

import java.io.File;

@FunctionalInterface
public interface PacFileValidatingReaderFactory {
    PacFileValidatingReader create(File pacFile, FileUtilityService fileUtilityService);
}
