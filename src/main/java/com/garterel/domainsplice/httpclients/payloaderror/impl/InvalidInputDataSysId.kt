package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

/**
 * Encapsulates an invalid input data error where a sent sys_id either doesn't exist in the target table or represents a duplicate record.
 */
class InvalidInputDataSysId(message: String) : InvalidInputData(message) {
    /**
     * Both fields are cut from the server's message text, so they depend on its exact wording.
     */
    val sysId = getDesiredPart(message, "sys_id [", "]")
    val table = getDesiredPart(message, "exist in table [", "]")

    override val definition = InvalidInputDataSysIdDefinition
}
