/*
 * Summarises duplicate lookup errors by clustering the item indices they mention. combine keeps
 * only DuplicateLookupPayload errors and groups their index pairs with mapIndicesTogether. It
 * renders each group through getIREItemForLogs against the supplied items, then lists one indented
 * line per group under a heading.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

/**
 * A payload item (PayloadLookup) is repeated. Look for it
 */
object DuplicateLookupPayloadDefinition : PayloadErrorDefinition() {

    override val recommendedAction: String
        get() = "Make sure that the configuration passes attributes that uniquely identify CIs and that the identification rules for the CI Classes reference these attributes."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<DuplicateLookupPayload>()

        // Null when nothing matched, so no empty heading is produced.
        if (errors.isEmpty()) {
            return null
        }

        val groups = mapIndicesTogether(errors)
        val groupStrings = groups.map { indices ->
            indices.joinToString(separator = ", ") { getIREItemForLogs(items, it, true) }
        }
        val errorString = groupStrings.map { "${INDENT}Items: $it" }.recordWithSpace()

        return "The following duplicate lookup payloads were found:\n$errorString"
    }

    /**
     * Each index pair joins the first existing group that holds either index, or else starts a new
     * group, and groups are never merged afterwards. For the pairs (1,2), (3,4) and (2,5) this
     * gives {1,2,5} and {3,4}. A later pair (2,3) would add 3 to {1,2,5} while {3,4} stays
     * separate.
     */
    private fun mapIndicesTogether(errors: List<DuplicateLookupPayload>): MutableList<MutableSet<Int>> {
        val indexGroups = mutableListOf<MutableSet<Int>>()
        errors.forEach { error ->
            val group = indexGroups.firstOrNull {
                it.contains(error.item1Index) || it.contains(error.item2Index)
            }
            group?.also {
                it.addAll(setOf(error.item1Index, error.item2Index))
            } ?: indexGroups.add(mutableSetOf(error.item1Index, error.item2Index))
        }

        return indexGroups
    }

}
