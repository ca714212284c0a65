/*
 * Parses a multi-match relations message into the two payload items it names, each read as a JSON
 * document.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.helper.jsonObject
import com.garterel.pendant.jackson.asDocumentRoot

class MultiMatchRelations(message: String): MultiMatch(message) {

    val item1 = jsonObject(getDesiredPart(message, "between payload items: '", "' and '")).asDocumentRoot()
    /**
     * The second item is everything after the "' and '" marker, minus the message's last
     * character.
     */
    val item2 = jsonObject(message.substringAfter("' and '").dropLast(1)).asDocumentRoot()

    override val definition: MultiMatchRelationsDefinition = MultiMatchRelationsDefinition
}
