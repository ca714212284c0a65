/*
 * Holds the relationship, CI class and sys_id read from one duplicate-dependent-records error
 * message. Each value is located by its bracketed marker text and computed once, at construction.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

class MultiMatchDuplicateDependentRecords(message: String) : MultiMatch(message) {
    override val definition = MultiMatchDuplicateDependentRecordsDefinition
    
    val relationship: String = message.getDesiredPart("having relationship [", "]")
    val ciClass: String = message.getDesiredPart("className:[", "]")
    val sysId: String = message.getDesiredPart("sysId:[", "]")
}
