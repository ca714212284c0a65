/*
 * Insert-rejection error whose CI class and data source are cut from bracketed parts of its
 * message, then grouped by InsertNotAllowedForSourceDefinition.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class InsertNotAllowedForSource(
    message: String
): PayloadError(message) {
    val ciClass = getDesiredPart(message, "Insert into [", "]")
    val dataSource = getDesiredPart(message, "data source [", "]")

    override val definition = InsertNotAllowedForSourceDefinition
}
