/*
 * Describes how a VMware adapter instance resource from vROps links to datacenter CIs, and checks
 * whether ServiceNow discovery already covers that link. The constructor arguments tie the adapter
 * to the builtInDatacenter class through a HOSTED_ON_HOSTS relation and match relatives by the
 * shared VMEntityVCID identifier, which also serves as the object and account id. discoveryIsInUse
 * reads the ServiceNow class metadata for the datacenter type. It reports true only when those
 * identification rules list this object's CMDB CI class as a dependent child, and any step it
 * cannot read yields false.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition.impl

import com.garterel.domainsplice.collection.cmdbSync.definition.AbstractCmdbDiscoveryClass
import com.garterel.domainsplice.collection.cmdbSync.definition.CmdbRelationshipType
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryAccountId
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryFieldType
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryObjectUuid
import com.garterel.domainsplice.collection.cmdbSync.definition.DiscoveryRelation
import com.garterel.domainsplice.collection.cmdbSync.definition.datacenterSyncedType
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.JsonArray
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject
import com.garterel.pendant.MissingKeyException
import com.garterel.pendant.jackson.asDocumentRoot

/**
 * The relation lambda keeps a candidate only when it is a vROps datacenter resource whose
 * VMEntityVCID equals the adapter's. For an adapter with VMEntityVCID 'vc-1', a datacenter with
 * 'vc-1' is kept and one with 'vc-2' is dropped.
 */
object VMwareDiscoveryClass : AbstractCmdbDiscoveryClass(
    vROpsResourceType =             VROpsResourceType("VMWARE", "VMwareAdapter Instance"),
    discoveryRelation =             DiscoveryRelation(
                                        relatedCiClassIdentifier = "builtInDatacenter",
                                        discoveryResourceIsParent = false, // Parent to VMware adapter
                                        relationshipType =        CmdbRelationshipType.HOSTED_ON_HOSTS,
                                        relationDetermination =   {discoveryResource, potentialRelatives, _ ->
                                                                      potentialRelatives
                                                                          .filter {it.type == datacenterSyncedType.vROps}
                                                                          .filter {it.getIdentifierValue("VMEntityVCID") == discoveryResource.getIdentifierValue("VMEntityVCID")}
                                                                  }),
    datacenterType =                "cmdb_ci_vcenter_datacenter",
    discoveryUrl =                  VCenterDiscoveryUrl,
    objectId =                      DiscoveryObjectUuid(
                                        vropsDataType = DiscoveryFieldType.IDENTIFIER,
                                        vropsField =    "VMEntityVCID",
                                    ),
    accountId =                     DiscoveryAccountId(
                                        vropsDataType = DiscoveryFieldType.IDENTIFIER,
                                        vropsField =    "VMEntityVCID"
                                    )
) {

    override suspend fun discoveryIsInUse(serviceNowClient: ServiceNowClient, logger: SimpleLogger?): Boolean {
        val discoveryClassDefinition =
            serviceNowClient.getMetadataForClass(datacenterSyncedType.serviceNow)

        // Any failure reading result.identification_rules, such as a missing key on the path or a
        // value that is not an object, logs a warning and returns false instead of throwing to the
        // caller.
        val identificationRules: JsonObject = try {
            discoveryClassDefinition
                .asDocumentRoot().dig("result", "identification_rules").asJsonObject()
        } catch (jsonException: JsonException) {
            logger?.warnAndDebug(
                "Could not get identification rules for discovery resource. Defaulting to Discovery not in use.",
                jsonException
            )

            return false
        }

        val dependencies: JsonArray = try {
            identificationRules.dig("depends_on").asJsonArray()
        } catch (missingKeyException: MissingKeyException) {
            // A missing depends_on is treated as an expected shape and returns false without
            // logging, unlike the other JSON errors handled below.
            return false
        } catch (jsonException: JsonException) {
            logger?.warnAndDebug(
                "Could not get 'depends_on' for discovery resource identification rules. Defaulting to Discovery not in use.",
                jsonException
            )

            return false
        }

        // An element whose child is missing or not a string counts as false only for itself,
        // because return@any leaves the lambda and not the method, so later elements are still
        // checked. For depends_on [{"parent": ...}, {"child": <this class's cmdbCiClass>}], the
        // first element logs a warning and the second makes the result true.
        return dependencies
            .any { dependencyElement ->
                try {
                    dependencyElement.asJsonObject().dig("child").asString() == this.resourceType.cmdbCiClass
                } catch (jsonException: JsonException) {
                    logger?.warnAndDebug(
                        "Could not get 'child' from 'depends_on' for discovery resource identification rules. Defaulting to Discovery not in use.",
                        jsonException
                    )

                    return@any false
                }
            }
    }
}
