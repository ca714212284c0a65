/*
 * Reports missing mandatory fields, one indented line per distinct CI class list, and recommends
 * supplying the fields or setting mandatory to false.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object RequiredAttributeEmptyDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String
        get() = "Ensure that the attributes listed are specified in the configuration file, " +
                "or change mandatory to 'false' in the CI Class definition."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<RequiredAttributeEmpty>()

        if (errors.isEmpty()) return null

        // Keys are whole class lists, so two errors share a group only when their lists match in
        // content and order.
        val errorsByClass = errors.groupBy { it.ciClass }

        val errorString = errorsByClass.map { (ciClass, errors) ->
            val affectedFields = errors.map { it.field }.toSet()
            "${INDENT}Class $ciClass with missing fields $affectedFields"
        }.recordWithSpace()

        return "Required attributes are empty for the following class:\n$errorString"
    }
}
