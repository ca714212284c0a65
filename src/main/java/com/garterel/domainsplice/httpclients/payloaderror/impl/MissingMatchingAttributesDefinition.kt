/*
 * Builds one report section from the MissingMatchingAttributes errors in a mixed list of payload
 * errors, with one indented line per CI class listing the affected items, plus the recommended
 * action. Other error types are skipped, and the items argument is not read.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MissingMatchingAttributesDefinition : PayloadErrorDefinition() {

    override val recommendedAction: String = "Make sure that the required attributes are mapped to resources of the ci_class " +
            "in the adapter's configuration file and that Aria Operations returns the referenced properties."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MissingMatchingAttributes>()

        // With no matching errors, null is returned rather than an empty section.
        if (errors.isEmpty()) {
            return null
        }

        val errorsByCiClass = errors.groupBy { error -> error.ciClass }
        val errorStrings = errorsByCiClass.map { (errorCiClass, errors) ->
            val errorStrings = errors.map { error ->
                logItemFromJson(error.item)
            }.toSet().joinToString(", ")
            "${INDENT}CI Class $errorCiClass with items: $errorStrings"
        }
        val errorString = errorStrings.recordWithSpace()

        return "Matching Attributes for the following CI Classes were missing for specified items:\n$errorString"
    }
}
