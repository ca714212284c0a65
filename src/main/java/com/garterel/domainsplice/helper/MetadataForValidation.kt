package com.garterel.domainsplice.helper

import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.garterel.pendant.JsonObject

/**
 * Groups ServiceNow table metadata with the vROps stat metadata and identifiers, either of which
 * may be null.
 */
data class MetadataForValidation(val tableMetadata: TableMetadata,
                                 val vROpsStatMetadata: JsonObject?,
                                 val vROpsIdentifiers: JsonObject?
                                )
