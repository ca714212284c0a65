/*
 * Parses a qualification loop message into parent index, child index and type, linked to
 * QualificationLoopDefinition.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class QualificationLoop(message: String) : PayloadError(message) {
    /**
     * Parsing happens at construction; non-integer index text makes toInt throw.
     */
    val parentIndex = getDesiredPart(message, """{"parent":""", ",").toInt()
    val childIndex = getDesiredPart(message, """"child":""", ",").toInt()
    val type = getDesiredPart(message, """"type":"""", """"}""")

    override val definition: QualificationLoopDefinition = QualificationLoopDefinition
}
