/*
 * Parses a type-conflict message into the two quoted JSON payload items, each parsed into a
 * document-root JsonObject.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot

class TypeConflictInQualification(message: String) : PayloadError(message) {
    val firstItem: JsonObject = jsonObject(getDesiredPart(message, "payload items: '", "' and '")).asDocumentRoot()
    /**
     * Takes everything after the first occurrence of "and '" and drops the final character, the
     * closing quote.
     */
    val secondItem: JsonObject = message.substringAfter("and '").dropLast(1).let { jsonObject(it).asDocumentRoot() }
    override val definition: TypeConflictInQualificationDefinition = TypeConflictInQualificationDefinition
}
