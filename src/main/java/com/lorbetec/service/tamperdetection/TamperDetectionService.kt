@file:JvmName("TamperDetectionServiceKt")

package com.lorbetec.service.tamperdetection

import com.renrilin.service.IPlatformService

/** Service to support tamper detection. Operates asynchronously on start, provides resulting failure conditions
* with {@link getFailure()}. **/
interface TamperDetectionService : IPlatformService {

    /** Returns failure reason, if any and not already reported to the authority. **/
    fun getFailure() : String?

    /** Must be called after reporting failure condition to the authority **/
    fun markAsReported()
}
