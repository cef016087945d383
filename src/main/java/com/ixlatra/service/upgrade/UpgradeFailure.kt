/*
 * Lists upgrade failure reasons: DF_ entries for patch download failures and PF_ entries for patch
 * install failures. PF_FAILED_TO_APPLY is recorded when the startup version check finds a
 * mismatch.
 */
package com.ixlatra.service.upgrade

enum class UpgradeFailure {
    //Patch download failures
    DF_UPGRADE_ALREADY_EXISTS_MD5_MISMATCH,
    DF_MALFORMED_URL,
    DF_DOWNLOAD,
    DF_INVALID_PROVIDED_MD5,
    DF_FAILED_TO_FINALIZE,
    DF_MD5_MISMATCH,
    DF_UNKNOWN_FAILURE,

    //Patch install failures
    PF_UNKNOWN_FAILURE,
    PF_MISSING_UPGRADE_FOLDER,
    PF_FAILED_TO_EXTRACT,
    PF_FAILED_TO_READ_PROPERTIES,
    PF_ERROR_WHILE_ATTEMPTING_TO_EXEC,
    PF_FAILED_TO_APPLY
}
