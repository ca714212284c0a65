/*
 * Reads the discovery source and the table name out of a missing-choice error message, each taken
 * from between square brackets.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class InvalidInputDataNoDataSource(message : String) : InvalidInputData(message) {
    val discoverySource : String = message.getDesiredPart("choice field [", "]")
    val table : String = message.getDesiredPart("in table [", "]")
    override val definition = InvalidInputDataNoDataSourceDefinition
}
