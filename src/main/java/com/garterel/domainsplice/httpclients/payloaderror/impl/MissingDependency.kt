/*
 * Parses a missing-dependency message, at construction, into the dependent CI class, the
 * containment or hosting rule text it names, and the sent item as a JSON document.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.pendant.jackson.asDocumentRoot

class MissingDependency(message: String) : PayloadError(message) {
    val ciClass = getDesiredPart(message, "In payload no relations defined for dependent class [", "]")
    val containmentRule = getDesiredPart(message, "matches any containment/hosting rules: [", "]")

    val item = jsonObject(message.substringAfter("Add appropriate relations in payload for '").dropLast(1)).asDocumentRoot()

    override val definition = MissingDependencyDefinition
}
