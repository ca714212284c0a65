/*
 * Builds one report for all InvalidInputDataSysId errors in a batch, grouping the offending
 * sys_ids by the table each error names, and pairs it with a recommended action.
 */
package com.garterel.domainsplice.httpclients.payloaderror.impl

import com.garterel.domainsplice.collection.cmdbSync.ire.IREItem
import com.garterel.domainsplice.httpclients.payloaderror.PayloadError
import com.garterel.domainsplice.httpclients.payloaderror.PayloadErrorDefinition

object InvalidInputDataSysIdDefinition : PayloadErrorDefinition() {
    override val recommendedAction: String =
        "Remove the referenced sys_id from the payload. If you have not specified a sys_id in your configuration file," +
                " contact VMware support."

    override fun combine(rawErrors: List<PayloadError>, items: List<IREItem>): String? {
        val errors = rawErrors.filterIsInstance<InvalidInputDataSysId>()

        if (errors.isEmpty()) {
            return null
        }

        // groupBy keeps tables in the order they first appear, so the report follows the order in
        // which the errors arrived.
        val errorsByTable = errors.groupBy { it.table }

        // Each table yields one indented line, so sys_ids [x, x, y] in table t become "CI Class t
        // with sys_ids [x, y]".
        val records = errorsByTable.map {
            INDENT +
                    "CI Class ${it.key}" +
                    " with sys_ids ${it.value.map { error -> error.sysId }.toSet()}"
        }

        val errorString = records.recordWithSpace()

        return "The following sys_ids were referenced in the given tables, but they represent either a duplicate record" +
                " or they don't exist in the table.\n" +
                errorString
    }
}
