/*
 * Builds a fresh InstallationValidator from the shared injected crypto fallback and the caller's
 * path, manifest jar name and revocation flag.
 */
package com.lorbetec.service.tamperdetection

import com.renrilin.crypto.jce.ICode42CryptoFallback
import com.renrilin.manifest.InstallationValidator
import com.renrilin.manifest.ValidationMode
import javax.inject.Inject

/** Factory creating [InstallationValidator] instances. **/
class InstallationValidatorFactory @Inject constructor(val cryptoFallback: ICode42CryptoFallback) {

    /** @see InstallationValidator.InstallationValidator **/
    fun create(searchPath: String,
               manifestJarFile: String,
               validateCertRevocation: Boolean): InstallationValidator {
        // The mode is fixed to JARS_ONLY and the string array is always empty, so callers control
        // only the other three arguments.
        return InstallationValidator(cryptoFallback,
                searchPath,
                manifestJarFile,
                ValidationMode.JARS_ONLY,
                arrayOf<String>(), validateCertRevocation)
    }
}
