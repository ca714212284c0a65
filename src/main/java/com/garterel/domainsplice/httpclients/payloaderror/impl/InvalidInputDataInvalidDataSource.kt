/*
 * Invalid-input error for a bad data source, pulling the data source, source field and table names
 * from bracketed parts of its message.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class InvalidInputDataInvalidDataSource(
    message: String
): InvalidInputData(message) {
    val dataSource = getDesiredPart(message, "data source [", "]")
    val discoverySource = getDesiredPart(message, "from field [", "]")
    val table = getDesiredPart(message, "in table [", "]")

    override val definition = InvalidInputDataInvalidDataSourceDefinition
}
