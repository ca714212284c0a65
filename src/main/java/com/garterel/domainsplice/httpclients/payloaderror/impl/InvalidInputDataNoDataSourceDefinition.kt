/*
 * Groups missing-discovery-source errors by discovery source and lists the affected tables under
 * each. It returns null when the list holds no errors of this kind.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InvalidInputDataNoDataSourceDefinition : PayloadErrorDefinition() {
    override val recommendedAction = CONTACT_SUPPORT

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<InvalidInputDataNoDataSource>()
        if(errors.isEmpty()) {
            return null
        } else {
            val errorsByDataSource = errors.groupBy {
                it.discoverySource
            }
            // The table list is turned into a set, which drops repeats but keeps first-seen order,
            // so errors for x in t1, t2 and t1 print 'Discovery Source x for tables [t1, t2]'.
            val lines = errorsByDataSource.map { (source, errors) ->
                val tables = errors.map { err -> err.table }
                "${INDENT}Discovery Source $source for tables ${tables.toSet()}"
            }
            val errorString = lines.recordWithSpace()
            return "The following discovery sources were not found for the following tables:\n${errorString}"
        }
    }
}
