/*
 * Wraps one ServiceNow CI row as JSON together with its class, reading its sys_id at construction
 * so that a row without one cannot be built. Match ids come either from a configured list of
 * identifier columns read out of the row, or from a sync class that receives this resource and its
 * logger.
 */
package com.garterel.domainsplice.model.servicenow

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbCiSyncClass
import com.garterel.domainsplice.configuration.ResourceTypeConfiguration
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.createMatchId
import com.garterel.domainsplice.helper.makeLogger
import com.garterel.domainsplice.helper.toJson
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.vmware.vrops.logging.AdapterLoggerFactory

class ServiceNowResource (
        val ciType: ServiceNowResourceType,
        val json: JsonObject,
        loggerFactory: AdapterLoggerFactory? = null
) {

    private val logger: SimpleLogger = loggerFactory.makeLogger(javaClass.name)

    val sysId: String = try {
        json.dig("sys_id").asString().toSysId()
    } catch (e: JsonException) {
        logger.warnAndDebug("Could not retrieve SysID for ${ciType} CI with json ${json.toJson()}", e)
        // Rethrown after logging; getServiceNowResources catches it and skips the row, and
        // getServiceNowResource returns null.
        throw e
    }

    fun getServiceNowVROpsMatchId(resourceTypeConfiguration: ResourceTypeConfiguration): String? {
        val idPairs = resourceTypeConfiguration.identifierMapping.map { field ->

            val value = try {
                json.dig(field.serviceNowId.column).asString()
            } catch (e: JsonException) {
                logger.warnAndDebug("Could not get matching identifier ${field.serviceNowId.column} for ServiceNow resource of type ${ciType.cmdbCiClass} with sysId $sysId: ${e.message}", e)
                // This return leaves the whole method from inside the map lambda, so one missing
                // column gives null rather than a partial id.
                return null
            }

            field.serviceNowId.column to value
        }

        // Pairs follow the configuration's mapping order, with the column name first.
        return createMatchId(idPairs)
    }

    internal fun getServiceNowVROpsMatchId(syncClass: AbstractCmdbCiSyncClass): String? {
        return syncClass.createResourceMatchId(this, logger)
    }

    override fun toString(): String {
        return "${ciType.cmdbCiClass}: $sysId"
    }
}
