package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

/**
 * Builds one report section per CI class from duplicate-record errors, or null when there are none
 * so the section is left out.
 */
object DuplicatePayloadRecordsDefinition : PayloadErrorDefinition() {
    override fun combine(
        rawErrors: List<PayloadError>,
        items: List<IREItem>
    ): String? {

        val errors = rawErrors.filterIsInstance<DuplicatePayloadRecords>()
        //If no errors, don't include this section
        if (errors.isEmpty()) {
            return null
        }

        val errorsByCiClass = errors.groupBy { it.ciClass }

        val ciErrors = errorsByCiClass.map { (ciClass, classErrors) ->

            //Consolidate Indices
            val indexGroups = mapAffectedIndicesTogether(classErrors)

            //group by name and count each name
            val groupStrings = indexGroups.map { indexGroup ->
                val affectedItems = indexGroup.map { itemIndex ->
                    getIREItemForLogs(items, itemIndex)
                }
                // Identical log strings are counted together, e.g. three items rendering as "A"
                // give "Name: A Count: 3".
                val groupedItems = affectedItems.groupBy { it }
                val groupDescriptions = groupedItems.map { (name, nameItems) ->
                    "Name: $name Count: ${nameItems.size}"
                }
                INDENT + groupDescriptions.joinToString(", ")
            }
            val groupString = groupStrings.recordWithSpace()

            "Duplicate Payload Record Errors detected for CI Class $ciClass:\n$groupString"
        }

        return ciErrors.recordWithSpace()
    }

    /**
     * Merges index lists that share a first or last index, e.g. [1,2], [2,5], [7,8] give {1,2,5}
     * and {7,8}. Only the first matching group grows, and groups are never merged with each other
     * afterwards. An error without indices adds no group.
     */
    private fun mapAffectedIndicesTogether(errors: List<DuplicatePayloadRecords>): List<Set<Int>> {
        val indexGroups = mutableListOf<MutableSet<Int>>()

        errors.forEach { error ->
            if (error.affectedIndices.isEmpty()) return@forEach
            // A group matches when it already holds the first or last affected index
            val group = indexGroups.firstOrNull {
                it.contains(error.affectedIndices.first()) || it.contains(error.affectedIndices.last())
            }
            if (group == null) {
                indexGroups.add(error.affectedIndices.toMutableSet())
            } else {
                group.addAll(error.affectedIndices)
            }
        }
        return indexGroups
    }


    override val recommendedAction: String =
        "Duplicate items were found in the payload. This means that the identification " +
                "rules in the CMDB are resolving multiple Aria Operations resources to the same " +
                "CMDB CI. Validate that the identification rules in the CMDB uniquely identify " +
                "the resource and check that the configuration file provided for this Management Pack " +
                "is assigning the columns referenced by the identification rules to the " +
                "correct value and dependent relationships are included in the configuration."

}
