/*
 * Builds one report for all InsertNotAllowedForSource errors in a batch. It groups them by data
 * source, so each source gets its own indented line listing the CI classes it was refused for.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InsertNotAllowedForSourceDefinition: PayloadErrorDefinition() {
    override val recommendedAction = "Add the required data source to the CMD CI Class's Reconciliation Rules and ensure that the datasource has permissions to update the attributes passed by this adapter, or all attributes."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<InsertNotAllowedForSource>()
        return if(errors.isEmpty()){ null }
        else {
            // groupBy keeps the order in which data sources first appear, and class names are not
            // deduplicated, e.g. two errors for source A with classes X and Y become one entry
            // ending in [X, Y].
            val errorsByDataSource = errors.groupBy { it.dataSource }
            val entries = errorsByDataSource.map {
                "${INDENT}Datasource ${it.key} for CI Classes ${it.value.map { e -> e.ciClass }}"
            }
            val errorString = entries.recordWithSpace()
            "Insert is not allowed for the following Data Sources:\n$errorString"
        }
    }
}
