/*
 * Collects the MultipleDependenciesRelations errors from a batch and renders each one as a
 * three-line block: a heading, then parent, relation type and child for each of the two
 * conflicting relations. The parent and child indexes parsed from the error text are resolved
 * through the items list before printing. A batch with no such error yields null.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultipleDependenciesRelationsDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Multiple dependencies were found. Check the relationship definition and ensure only one relationship type from the CMDB CI Class dependency definition is specified."
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MultipleDependenciesRelations>()
        if(errors.isEmpty()) return null

        return errors.map {error ->
            val parent1 = getIREItemForLogs(items, error.parent1Index, true)
            val parent2 = getIREItemForLogs(items, error.parent2Index, true)
            val child1 = getIREItemForLogs(items, error.child1Index, true)
            val child2 = getIREItemForLogs(items, error.child2Index, true)

            INDENT + "Multiple Dependencies specified between resources:\n" +
            INDENT + INDENT + parent1 + " " + error.relationType1 + " " + child1 + "\n" +
            INDENT + INDENT + parent2 + " " + error.relationType2 + " " + child2
        }.recordWithSpace()
    }
}
