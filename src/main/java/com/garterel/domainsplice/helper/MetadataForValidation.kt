/*
 * Collects ServiceNow column metadata and vROps stat and identifier metadata for one resource-type
 * pair into a single value. The ServiceNow call runs unguarded, so its failures propagate. Both
 * vROps lookups go through cloudSafeValidationCall, and their fields are nullable to match.
 */
package com.garterel.domainsplice.helper

import com.garterel.domainsplice.configuration.cloudSafeValidationCall
import com.garterel.domainsplice.httpclients.ServiceNowClient
import com.garterel.domainsplice.httpclients.VROpsClient
import com.garterel.domainsplice.model.servicenow.toElementType
import com.garterel.domainsplice.model.servicenow.ServiceNowResourceType
import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.garterel.domainsplice.model.vrops.VROpsResourceType
import com.garterel.pendant.JsonObject
import com.garterel.pendant.jackson.asDocumentRoot

data class MetadataForValidation(val tableMetadata: TableMetadata,
                                 val vROpsStatMetadata: JsonObject?,
                                 val vROpsIdentifiers: JsonObject?
                                )

suspend fun getMetadataForValidation(
    serviceNowResourceType: ServiceNowResourceType,
    vrOpsResourceType: VROpsResourceType,
    serviceNowClient: ServiceNowClient,
    vROpsClient: VROpsClient,
    logger: SimpleLogger?
): MetadataForValidation {
    val servicenowMetadata = serviceNowClient.getMetadataForClass(serviceNowResourceType)
    val serviceNowDocument = servicenowMetadata.asDocumentRoot()
    /**
     * The response must contain a result.attributes array whose entries are objects.
     */
    val serviceNowAttributes = serviceNowDocument.dig("result", "attributes").asJsonArray().map { it.asJsonObject() }

    val snColumnMetadata = serviceNowAttributes.map {
        // Each attribute's element value becomes the column name, with the "reference" and "type"
        // keys passed on to toElementType.
        it.toElementType(it.dig("element").asString(), "reference", "type", logger)
    }


    /**
     * The table is keyed by the ServiceNow type's cmdbCiClass, not by the vROps type.
     */
    val tableMetadata = TableMetadata(serviceNowResourceType.cmdbCiClass, snColumnMetadata)

    val vrOpsResourceMetadata = cloudSafeValidationCall {
        vROpsClient.getResourceStatMetadata(vrOpsResourceType).asDocumentRoot()
    }

    val vrOpsResourceIdentifiers = cloudSafeValidationCall {
        vROpsClient.getResourceIdentifierMetadata(vrOpsResourceType).asDocumentRoot()
    }

    return MetadataForValidation(tableMetadata, vrOpsResourceMetadata, vrOpsResourceIdentifiers)
}
