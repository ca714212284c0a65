/*
 * Fetches the ServiceNow association table "svc_ci_assoc" and indexes its rows by the CI they
 * point to. retrieveAssociationTableByCi calls getAssociationTable, which first checks whether any
 * group configuration enables useAssocTable and returns nothing otherwise. It then requests
 * sys_id, ci_id and each enabled group's column. The caller reads each row's ci_id value as a sys
 * id, logs and skips rows it cannot parse, and records how many entries result.
 */
package com.garterel.domainsplice.collection

import com.garterel.domainsplice.configuration.DomainSpliceConfiguration
import com.garterel.domainsplice.configuration.GroupConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.Statistic
import com.garterel.domainsplice.helper.StatisticManager
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.ReturnedFields
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.servicenow.ServiceNowReferencedTable
import com.garterel.domainsplice.model.servicenow.SysIdFormatException
import com.garterel.domainsplice.model.servicenow.getServiceNowReferencedTable
import com.garterel.domainsplice.model.servicenow.toSysId
import com.garterel.pendant.JsonException
import com.vmware.vrops.logging.AdapterLoggerFactory

suspend fun ServiceNowClient.retrieveAssociationTableByCi(
        statisticsGroup: StatisticManager.TimedStatisticGroup,
        domainSpliceConfiguration: DomainSpliceConfiguration,
        loggerFactory: AdapterLoggerFactory?): Map<String, ServiceNowReferencedTable> {
    val logger = loggerFactory.makeLogger("retrieveAssociationTableByCi")

    val associatedTables = getAssociationTable(domainSpliceConfiguration, logger)

    // toMap keeps the last row for a repeated CI, so two rows with the same ci_id yield one entry.
    val results = associatedTables.mapNotNull {
        try {
            // A missing ci_id or one that is not a valid sys id makes this row null, so it is
            // dropped instead of failing the whole retrieval.
            val relatedCi = it.json.dig("ci_id", "value").asString().toSysId()
            relatedCi to it
        } catch (e: SysIdFormatException) {
            logger.warn("Could not parse related CI from association table because the SysID was malformed.")
            null
        } catch (e: JsonException) {
            logger.warnAndDebug("Could not parse related CI from association table: ${e.message}", e)
            null
        }
    }.toMap()

    // The statistic counts map entries after duplicate CIs collapse, so it can be below the number
    // of rows fetched.
    statisticsGroup.withStatistics(Statistic("ServiceNow Referenced Tables Found", results.size, listOf("Resource", "ServiceNow")))
    return results
}

/**
 * If the [DomainSpliceConfiguration] uses the Association Table, then this function will return
 * a List of all [ServiceNowReferencedTable]s.  This is returned raw, and it is not split into
 * separate tables.  If no group references [GroupConfiguration.useAssocTable], then [ServiceNowReferencedTable]s
 * will not be pulled and an empty list of [ServiceNowReferencedTable]s will be returned.
 */
private suspend fun ServiceNowClient.getAssociationTable(
        domainSpliceConfiguration: DomainSpliceConfiguration,
        logger: SimpleLogger
): List<ServiceNowReferencedTable> {
    // One enabling group in any resource type is enough to fetch the whole table.
    val useAssociationTable = domainSpliceConfiguration.resourceTypes.any {
        it.groupConfigurations.any { it.useAssocTable }
    }

    if (!useAssociationTable) {
        return emptyList()
    }

    val returnedFields = ReturnedFields().apply {
        add("sys_id")
        add("ci_id")
        domainSpliceConfiguration.resourceTypes.forEach { resourceTypeConfiguration ->
            resourceTypeConfiguration.groupConfigurations.forEach { groupConfiguration ->
                getFieldForGroup(groupConfiguration)?.let {
                    add(it)
                }
            }
        }
    }

    return getTable(
            "svc_ci_assoc",
            listOf(returnedFields)
    ).getServiceNowReferencedTable("svc_ci_assoc", logger)
}

/**
 * Gives null for groups that do not use the table, so their columns are left out of the request.
 */
private fun getFieldForGroup(groupConfiguration: GroupConfiguration): String? {
    return if (groupConfiguration.useAssocTable) {
        groupConfiguration.serviceNowColumn
    } else null
}
