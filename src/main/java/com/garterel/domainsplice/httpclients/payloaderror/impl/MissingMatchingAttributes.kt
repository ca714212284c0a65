/*
 * Parses one error message into the CI class and the payload item it names, both found after fixed
 * marker text in the message.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot

class MissingMatchingAttributes(message: String) : PayloadError(message) {
    override val definition = MissingMatchingAttributesDefinition

    val ciClass: String = message.getDesiredPart("attributes from identify rule for table [", "]")

    /**
     * The last character is dropped before JSON parsing. If the marker is absent, substringAfter
     * returns the whole message.
     */
    val item: JsonObject = jsonObject(message.substringAfter("Add these input values in payload item '").dropLast(1)).asDocumentRoot()
}
