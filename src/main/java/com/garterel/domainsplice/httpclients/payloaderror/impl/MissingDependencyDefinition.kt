/*
 * Builds one report section from the MissingDependency errors in a mixed list of payload errors,
 * grouped by CI class, and supplies the action text shown with it. combine keeps only its own
 * error type, so it can be given the whole error list. The items argument is not read here.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MissingDependencyDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Address missing dependencies in the configuration file for this adapter or update dependant relationships in the CMDB CI Class definition"

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MissingDependency>()

        // With no MissingDependency present, null is returned rather than an empty section.
        if (errors.isEmpty()) {
            return null
        }

        val errorsByClass = errors.groupBy { error -> error.ciClass }
        val errorStrings = errorsByClass.map { (ciClass, classErrors) ->
            val containmentRule = classErrors.first().containmentRule
            val objectsWithMissingDep = classErrors.map { logItemFromJson(it.item) }
            INDENT + "The following objects in CI class $ciClass violated dependent relationship rules [$containmentRule]:\n" +
                    objectsWithMissingDep.recordWithSpace()
        }
        val errorString = errorStrings.recordWithSpace()

        return "Missing Dependencies Detected:\n$errorString"
    }
}
