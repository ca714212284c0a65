/*
 * Copies the id field of a response's JSON body into the group's uuid field, and logs a warning if
 * parsing fails.
 */
package com.garterel.domainsplice.httpclients

import com.garterel.domainsplice.model.vrops.VROpsGroup
import com.garterel.pendant.JsonException
import com.garterel.pendant.jackson.asDocumentRoot
import io.ktor.client.statement.HttpResponse

suspend fun VROpsClient.applyGroupUuid(
        group: VROpsGroup,
        response: HttpResponse) {

    try {
        response.asJson().asDocumentRoot().dig("id").asString().let{
            group.uuid = it
        }

    } catch (e: JsonException) {
        // Any JsonException while reading the id leaves uuid unchanged, and the error is not
        // rethrown.
        logger.warn("Could not parse UUID from group ${group.type}::${group.name}")
    }
}
