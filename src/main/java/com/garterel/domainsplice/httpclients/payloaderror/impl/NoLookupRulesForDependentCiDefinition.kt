/*
 * Builds one message from every NoLookupRulesForDependentCi error in a batch, naming the affected
 * CI classes, and supplies the recommended action.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object NoLookupRulesForDependentCiDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String
        get() = "Remove lookup identifier entry from the dependent CI Identifier."


    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<NoLookupRulesForDependentCi>()
        if (errors.isEmpty()) return null

        // Tables are collapsed into a set and embedded by its toString, so errors from tables a, a
        // and b print as [a, b].
        return "" +
                "CI Classes ${errors.map { it.table }.toSet()} with Dependent Identity Rules " +
                "have been assigned a Lookup Rule, but that is not allowed in the CMDB."
    }

}
