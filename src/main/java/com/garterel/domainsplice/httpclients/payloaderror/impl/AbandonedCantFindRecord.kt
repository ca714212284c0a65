package com.garterel.domainsplice.httpclients.payloaderror.impl

/*
Processing Error: Abandoning processing payload item with op code: S
        Can't find matched record with sys_id [0123456789abcdef0123456789abcdef] on table [task]

 */
class AbandonedCantFindRecord(message: String) : Abandoned(message) {
    /**
     * The sys_id and table labels follow the message format in the sample above
     */
    val sysId = getDesiredPart(message, "sys_id [", "]")
    val table = getDesiredPart(message, "table [", "]")

    override val definition = AbandonedCantFindRecordDefinition
}
