package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.helper.MetadataForValidation

/**
 * Represents types and fields of data points that must match between each system and need to be updated.
 */
data class IdentifierMapping(val serviceNowId: ServiceNowID, val vropsId: VROpsID) {
    /**
     * Validates that the specified identifiers map on the ServiceNow and Aria Operations
     * instances that we are running this sync against
     *
     * @throws ConfigurationException
     */
    fun validate(metadataForValidation: MetadataForValidation) {
        // Checked first, so an identifier without its required field fails with this message
        // before the column and field checks run.
        if(!vropsId.isValid()) {
            throw ConfigurationException("Specified Aria Operations identifier type '${vropsId.type}' requires a field to be specified.")
        }
        //If the identifier does not exist on the CMDB Class, then it can not be updated
        val cmdbClassMetadata = metadataForValidation.tableMetadata
        // A null result means the CI class metadata has no such column.
        if(cmdbClassMetadata.getElementMetadata(serviceNowId.column) == null) {
            throw ConfigurationException("Column '${serviceNowId.column}' was not found in ServiceNow CI Class metadata.")
        }
        //If the identifier has an issue when accessed from VROps and written in ServiceNow, then we can not
        //perform the update as we can not obtain the data necessary to perform the match.
        with(vropsId) {
            // The identifier type's data type checks the field against the Aria Operations stat
            // metadata and identifiers, and throws on a mismatch.
            type.dataType.validateTypeForField(field, metadataForValidation.vROpsStatMetadata, metadataForValidation.vROpsIdentifiers)
        }
    }
}
