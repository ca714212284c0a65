/*
 * Condenses a payload's invalid-data-source errors into one readable report. combine keeps only
 * the InvalidInputDataInvalidDataSource entries, nests them by data source and then by table, and
 * gathers each table's discovery sources. recommendedAction supplies the fix text to show beside
 * the report. The items argument is not read.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

/**
 * Convert a list of raw errors into a consolidated format that will be easier for a user to understand
 */
object InvalidInputDataInvalidDataSourceDefinition : PayloadErrorDefinition() {
    override val recommendedAction = "Ensure that the data source is added to the 'sys_choice' table with the 'Element' attribute set to 'discovery_source' and the 'Value' and 'Label' attributes set to 'VMwareTVS'. Add this discovery_source to the Reconciliation Rule for all CI Classes you wish to populate with this adapter."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        // Other error kinds in the same list are ignored here, so a null result means no error of
        // this kind occurred.
        val errors = rawErrors.filterIsInstance<InvalidInputDataInvalidDataSource>()
        if(errors.isEmpty()) {
            return null
        } else {
            val errorsByDataSource = errors.groupBy {
                it.dataSource
            }
            val lines = errorsByDataSource.map { (source, errors) ->
                val errorsByTable = errors.groupBy { err -> err.table }
                // Each table maps to a set, so repeats collapse: two errors for table t1 with
                // discovery source x print as 'Table t1 with discovery sources [x]'.
                val tablePairs = errorsByTable.map { (table, errors) ->
                    Pair(table, errors.map { err -> err.discoverySource }.toSet())
                }
                "${INDENT}DataSource $source for tables: ${tablePairs.joinToString(", ") { pair -> "Table ${pair.first} with discovery sources ${pair.second}" }}"
            }
            val errorString = lines.recordWithSpace()
            return "The following data sources were not found for the following tables:\n${errorString}"
        }
    }
}
