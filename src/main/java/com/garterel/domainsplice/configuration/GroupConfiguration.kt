package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.model.servicenow.ElementMetadata
import com.garterel.domainsplice.model.servicenow.Primitive
import com.garterel.domainsplice.model.servicenow.TableMetadata
import com.garterel.domainsplice.model.vrops.VROpsGroupType

/**
 * ServiceNow group configuration information.
 *
 * @property serviceNowColumn ServiceNow CI class column name (or field name if [useAssocTable] is true).
 * @property vROpsGroupType Aria Operations group display name.
 * @property booleanMapping [BooleanMapping] for this group.
 * @property useAssocTable Indicates that this grouping object is built from an association table instead
 * of the CI class table. No ServiceNow column validation is performed for [serviceNowColumn] in this case.
 */
class GroupConfiguration(
        val serviceNowColumn: String,
        val vROpsGroupType: String,
        val booleanMapping: BooleanMapping?,
        val useAssocTable: Boolean = false
) {
    /**
     * The property key is prefixed with "CMDB|". For example, a vROpsGroupType of "Rack" gives
     * "CMDB|Rack".
     */
    val vROpsPropertyKey: String
        get() = "CMDB|$vROpsGroupType"

    /**
     * Each read builds a new VROpsGroupType from the display name.
     */
    val groupType: VROpsGroupType
        get() = VROpsGroupType(vROpsGroupType)

    /**
     * Static values
     */
    companion object {
        val tablesUsedForValidation = listOf("sys_dictionary",
                                             "sys_dictionary.*",
                                             "sys_glide_object",
                                             "cmdb_metadata_hosting",
                                             "cmdb_metadata_containment",
                                             "cmdb_metadata_reference")
    }

    /**
     * Validate this group's configuration.
     */
    suspend fun validate(tableMetadata: TableMetadata, columnResolver: suspend (TableMetadata, String) -> ElementMetadata) {

        // Names must match exactly, including case. This check runs before the useAssocTable exit,
        // so restricted names are rejected for association-table groups too.
        if (vROpsGroupType in setOf("Universe",
                                    "GeoTag",
                                    "BusinessService",
                                    "Tier",
                                    "Enterprise",
                                    "Location",
                                    "Environment",
                                    "Department",
                                    "Function",
                                    "Security Level Objective",
                                    "Security Zone",
                                    "Licensing")) {
            throw GroupDefinitionException(this, "Group '$vROpsGroupType' is a restricted type and cannot be used.")
        }

        // serviceNowColumn names an association-table field here, so resolving it against the CI
        // class table would wrongly fail.
        if (useAssocTable) {
            // No CI class column to validate against.
            return
        }

        // A resolver ConfigurationException is rewrapped so the message names this group and
        // column. Other exception types propagate unchanged.
        val serviceNowColumnElement = try {
            columnResolver(tableMetadata, serviceNowColumn)
        }
        catch (e: ConfigurationException) {
            throw GroupDefinitionException(this, e.localizedMessage)
        }

        // A boolean mapping requires a boolean column. Without a mapping, any column type is
        // accepted.
        if (booleanMapping != null && serviceNowColumnElement.type != Primitive("boolean")) {
            throw GroupDefinitionException(this, "CI Class column '$serviceNowColumn' is defined with a boolean mapping but is not of type boolean.")
        }
    }
}
