/*
 * Merges every QualificationLoop error in a batch into one report and supplies the recommended
 * action. Errors split into self-loops, where parent and child index match, and loops between
 * distinct items. Each non-empty group yields its own section, and the two sections are
 * concatenated, so an empty group contributes an empty string.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object QualificationLoopDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String
        get() = "Contact VMware Support to remove the cyclic relationship."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<QualificationLoop>()

        if (errors.isEmpty()) return null

        val errorsWhereChildEqualsParent = errors.filter { it.parentIndex == it.childIndex }
        val otherErrors = errors.filter { !errorsWhereChildEqualsParent.contains(it) }

        val errorString1 = if (errorsWhereChildEqualsParent.isNotEmpty()) {
            // Self-loop lines pass through a set, so repeated errors for the same parent index
            // print once.
            val mappedErrors = errorsWhereChildEqualsParent.map { INDENT + getIREItemForLogs(items, it.parentIndex, true) }
                .toSet()
                .joinToString("\n")

            "Qualification Loops where a relationship references the same " +
                    "item as the child and parent:\n$mappedErrors\n"
        } else ""

        // This list is embedded by its default toString without deduplication, so entries appear
        // bracketed and comma-separated, as in [..., ...].
        val errorString2 =
            if (otherErrors.isNotEmpty())
                "Qualification Loops between resources:\n${
                    otherErrors.map {
                        INDENT + "Parent: ${
                            getIREItemForLogs(
                                items,
                                it.parentIndex,
                                true
                            )
                        }, Child: ${getIREItemForLogs(items, it.childIndex, true)}"
                    }
                }"
            else ""

        return errorString1 + errorString2
    }
}
