/*
 * Builds a REST requester for the configured website host that sends the current access token as a
 * bearer credential.
 */
package com.lorbetec.service.rest

import com.renrilin.kotlin.getOrNull
import com.renrilin.rest.requester.IRestRequester
import com.renrilin.service.AuthScope
import com.renrilin.service.auth.AccessTokenService
import com.renrilin.service.config.ServiceConfigService
import com.renrilin.service.rest.RestRequestService
import javax.inject.Inject

@AuthScope
class AuthorityRestRequesterProvider @Inject constructor(
    private val accessTokenService: AccessTokenService,
    private val restRequestService: RestRequestService,
    private val serviceConfigService: ServiceConfigService,
) {
    fun getAuthorityRestRequester(): IRestRequester? {
        // Returns no requester when no access token is available.
        val accessToken = accessTokenService.getAccessToken().getOrNull() ?: return null
        // The configured website host value must be a String, or the cast fails.
        val authorityAddress = serviceConfigService.getConfig().servicePeer.centralConfig.websiteHost.value as String
        // The token is read once, here, so every request made with this requester carries that
        // same header value.
        return restRequestService.newBuilder().urlPrefix(authorityAddress).authProvider { requestBuilder, _ ->
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }.build()
    }
}
