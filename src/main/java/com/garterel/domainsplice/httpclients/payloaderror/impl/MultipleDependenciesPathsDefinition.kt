/*
 * Collects the MultipleDependenciesPaths errors from a batch of payload errors and renders them as
 * one report section, with one indented line per error naming its two relation items. A batch with
 * none of these errors yields null.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object MultipleDependenciesPathsDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Remove duplicate relationship/qualifier chains from the configuration or the CMDB."
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<MultipleDependenciesPaths>()
        if(errors.isEmpty()) return null

        // The items list is never read here, so each line uses only the error's own two relation
        // items.
        val errorString = errors.map {error ->
            INDENT + "Path " + error.relationItem1 + " -> " + error.relationItem2
        }.recordWithSpace()

        return "Multiple paths leading to the same destination were found:\n$errorString"
    }
}
