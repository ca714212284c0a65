/*
 * Merges multi-match relations errors into one report: combine keeps only MultiMatchRelations
 * entries, returns null when there are none, and writes one indented line per error naming both
 * items through logItemFromJson.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultiMatchRelationsDefinition: PayloadErrorDefinition() {

    override val recommendedAction = "Check for duplicate relationship chains and qualifier chains that might exist in ServiceNow."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String?
    {
        val errors = rawErrors.filterIsInstance<MultiMatchRelations>()
        if (errors.isEmpty()) return null

        // Errors are not grouped here, so a repeated item pair shows up as separate lines.
        val lines = errors.map {
            "$INDENT ${logItemFromJson(it.item1, true)} and ${logItemFromJson(it.item2, true)}"
        }


        val errorString = recordWithSpace(lines)

        return "Found multiple relations between the following items:\n$errorString"
    }

}
