/*
 * Keeps the text after "payload from " as detail, or the whole message when that marker is
 * missing.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class AbandonedDetectedError(message: String) : Abandoned(message) {
    val detail = message.substringAfter("payload from ")

    override val definition = AbandonedDetectedErrorDefinition
}
