/*
 * Turns an abandoned-item error message into two JSON documents: the item that failed and the item
 * it depends on.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot

class AbandonedProcessingPayloadItem(message: String): Abandoned(message) {

    /**
     * Both documents are parsed at construction, so any failure in these helpers shows up when the
     * error object is built.
     */
    val item: JsonObject = jsonObject(getDesiredPart(message, "payload item '", "', since")).asDocumentRoot()
    val dependsOnItem: JsonObject = jsonObject(getDesiredPart(message, "', since its depends on payload item '", "' has errors")).asDocumentRoot()

    override val definition: AbandonedProcessingPayloadItemDefinition = AbandonedProcessingPayloadItemDefinition

}
