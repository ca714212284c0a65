/*
 * Turns DuplicateRelatedPayload errors into one report section: errors that share an item index
 * are chained into groups, and each group is printed on an indented line listing its items as
 * formatted for logs.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object DuplicateRelatedPayloadDefinition : PayloadErrorDefinition() {

    override fun combine(
        rawErrors: List<PayloadError>,
        items: List<IREItem>
    ): String? {
        val errors = rawErrors.filterIsInstance<DuplicateRelatedPayload>()
        // Returning null tells the caller to leave this section out.
        if (errors.isEmpty()) {
            return null
        }

        val groups = mapIndicesTogether(errors)

        val errorStrings = groups.map { group ->
            group.joinToString(", ") { index ->
                getIREItemForLogs(items, index, true)
            }
        }.map {
            INDENT + "Items: $it"
        }.recordWithSpace()

        return "The following duplicate related payloads were found:\n$errorStrings"
    }

    /**
     * Only the first group holding either index grows, and groups are never merged later, so pairs
     * (1,2), (3,4), (2,3) give {1,2,3} and {3,4}.
     */
    private fun mapIndicesTogether(errors: List<DuplicateRelatedPayload>): List<Set<Int>> {
        val indexGroups = mutableListOf<MutableSet<Int>>()
        errors.forEach { error ->
            val group = indexGroups.firstOrNull { group ->
                group.contains(error.item1Index) || group.contains(error.item2Index)
            }
            if (group == null) {
                // A pair with equal indices, e.g. (5,5), makes a one-element group.
                indexGroups.add(mutableSetOf(error.item1Index, error.item2Index))
            } else {
                group.addAll(setOf(error.item1Index, error.item2Index))
            }
        }
        return indexGroups
    }


    override val recommendedAction: String = "Make sure that the configuration " +
            "passes attributes that uniquely identify CIs and that the identification rules for " +
            "the CI Classes reference these attributes."
}
