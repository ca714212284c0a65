/*
 * Parses an invalid-record error message into its relations text and the payload index it points
 * to.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class InvalidInputDataInvalidRecord(message : String) : InvalidInputData(message) {
    val relations : String = message.getDesiredPart("relations '", "'")
    /**
     * toInt throws NumberFormatException when the extracted text is not an integer.
     */
    val index : Int = message.getDesiredPart("index: [", "]").toInt()
    override val definition = InvalidInputDataInvalidRecordDefinition
}
