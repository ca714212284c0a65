/*
 * Turns every InvalidInputDataNoSuchRelationship in a batch of payload errors into one summary of
 * the unknown relation names, paired with a recommended action. Other error kinds in the list are
 * ignored.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InvalidInputDataNoSuchRelationshipDefinition : PayloadErrorDefinition() {
    override val recommendedAction : String =
        "Ensure that all listed relationship types appear in the 'cmdb_rel_type' table. If out-of-the-box relationships" +
                " have been removed or renamed, they must be restored or a different relationship type must be selected" +
                " in the configuration file."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        // Keeps only this definition's error kind, so a mixed list of payload errors can be passed
        // in.
        val errors = rawErrors.filterIsInstance<InvalidInputDataNoSuchRelationship>()

        if(errors.isEmpty()) {
            return null
        }

        // toSet drops repeats but keeps first-seen order, so names [a, a, b] print as [a, b] on
        // one indented line.
        return "The following relation names do not exist in the 'cmdb_rel_type' table:\n" +
                "$INDENT${errors.map { it.relationName }.toSet()}"
    }
}
