/*
 * Parses a duplicate relationship type error message into the relation name and a list of sys_ids
 * split on comma-space, tied to DuplicateRelationshipTypesDefinition.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.httpclients.payloaderror.PayloadError

class DuplicateRelationshipTypes(message: String) : PayloadError(message) {
    val relationName = getDesiredPart(message, "records exists with name [", "]")
    val sysIds = getDesiredPart(message, "having sys_ids: [", "]").split(", ")
    override val definition = DuplicateRelationshipTypesDefinition
}
