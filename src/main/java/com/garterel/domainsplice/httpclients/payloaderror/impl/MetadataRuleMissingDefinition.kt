/*
 * Summarizes all MetadataRuleMissing errors in a batch, grouped by dependent CI class. Each class
 * lists its distinct sent items as rendered by logItemFromJson.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MetadataRuleMissingDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Add a containment or hosting rule to the listed dependent classes or make" +
            " them independent in the CMDB."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MetadataRuleMissing>()

        if(errors.isEmpty()) {
            return null
        }

        // Classes appear in the order in which their first error arrived.
        val errorsByClass = errors.groupBy { it.dependentCiClass }

        // Distinctness is decided on logItemFromJson's output, so two errors whose items render
        // alike are listed once.
        val records = errorsByClass.map { INDENT +
                "Dependent CI Class ${it.key} with sent items ${it.value.map { error ->
                    logItemFromJson(error.item)
                }.toSet()}" }

        val errorString = records.recordWithSpace()

        return "Metadata rule missing for the following items in dependent classes:\n" +
                errorString
    }
}
