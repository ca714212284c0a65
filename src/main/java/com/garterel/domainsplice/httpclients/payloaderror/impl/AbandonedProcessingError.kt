/*
 * Parses the payload item named in a relation-processing error as a JSON document when the error
 * is constructed.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot

class AbandonedProcessingError(message: String) : Abandoned(message) {
    /**
     * Without the "payload item: " marker, the whole message is handed to jsonObject.
     */
    val item: JsonObject = jsonObject(message.substringAfter("payload item: ")).asDocumentRoot()
    override val definition = AbandonedProcessingErrorDefinition
}
