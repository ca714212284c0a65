/*
 * Merges every NoClassNameForIndependentCi error in a batch into one sentence that names each
 * affected class once, or returns null when there are none.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object NoClassNameForIndependentCiDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String = "Remove the attribute 'sys_class_name' from the CI Class definition's Identity Rule."
    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<NoClassNameForIndependentCi>()
        if(errors.isEmpty()) return null

        // toSet removes repeats and keeps the first-seen order, so errors for A, B, A list as A,
        // B.
        val classes = errors.map { it.ciClass }.toSet().joinToString(", ")
        return "CI Classes [$classes] are misconfigured because they use 'sys_class_name' as an identifier."
    }
}
