/*
 * Turns the DuplicateRelationshipTypes errors in a batch into one report string, or null when
 * there are none. Errors are grouped by relation name. Within each relation, the sys_id lists are
 * merged into groups, and each group is printed as one indented line under that relation's
 * heading.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object DuplicateRelationshipTypesDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Remove the duplicate relationship records from the CMDB"

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<DuplicateRelationshipTypes>()

        if (errors.isEmpty()) return null

        // groupBy keeps the order in which relation names first appear, so the sections follow the
        // input order.
        val sysIdGroupsByRelationshipName = errors.groupBy { it.relationName }
            .map { (relationName, errors) ->
                val errorGroupings = mapAffectedSysIdsTogether(errors)

                "${INDENT}Relation $relationName with sys_id duplications:\n${errorGroupings.map { "$INDENT$INDENT$it" }.recordWithSpace()}"
            }

        return "Duplicate relationship types were found for the following relationship records on the following CI Classes" +
                ":\n${sysIdGroupsByRelationshipName.recordWithSpace()}"
    }

    // Merges errors whose first or last sys_id already appears in an existing group.
    private fun mapAffectedSysIdsTogether(errors: List<DuplicateRelationshipTypes>): List<Set<String>> {
        // Example: errors [a,b], [c,d], [b,e] give {a,b,e} and {c,d}, because b is already in the
        // first group. An error that touches two groups joins only the first one it matches, since
        // groups are never merged with each other.
        val sysIdGroups = mutableListOf<MutableSet<String>>()

        errors.forEach { error ->
            val group = sysIdGroups.firstOrNull { group ->
                group.contains(error.sysIds.first()) || group.contains(error.sysIds.last())
            }

            if (group == null) {
                sysIdGroups.add(error.sysIds.toMutableSet())
            } else {
                group.addAll(error.sysIds)
            }
        }

        // The groups are returned in the order they were created.
        return sysIdGroups
    }
}
