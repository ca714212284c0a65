package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.pendant.jackson.asDocumentRoot
import io.ktor.client.statement.HttpResponse

/**
 * Parse the resource create response and return it.
 *
 * @param response The create resource response.
 * @return The parsed resource returned by the platform.
 */
internal suspend fun VROpsClient.createResourceResponseHandler(response: HttpResponse): VROpsResource? = VROpsResource.fromJson(response.asJson().asDocumentRoot(), logger)
