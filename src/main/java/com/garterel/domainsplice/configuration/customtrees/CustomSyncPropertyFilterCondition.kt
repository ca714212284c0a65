/*
 * Holds one filter condition that compares a named resource field with a configured string value
 * using one operation. validate checks the condition against the resource type's attribute
 * metadata and throws ConfigurationException for a field that is missing or is a metric, or whose
 * FLOAT type clashes with the value or operation. evaluate runs the comparison on a collected
 * resource, numerically for double properties and as text otherwise. It repeats the numeric
 * checks, so a condition that skipped validation still ends in a ConfigurationException.
 */
package com.garterel.domainsplice.configuration.customtrees

import com.garterel.domainsplice.configuration.ConfigurationException
import com.garterel.domainsplice.helper.SimpleLogger
import com.garterel.domainsplice.helper.warnAndDebug
import com.garterel.domainsplice.model.vrops.VROpsDoubleProperty
import com.garterel.domainsplice.model.vrops.VROpsResource
import com.garterel.pendant.JsonException
import com.garterel.pendant.JsonObject

data class CustomSyncPropertyFilterCondition(
    val vropsField: String,
    val value: String,
    val filterOperation: CustomPropertyFilterOperation,
    val default: Boolean = false
) {
    fun validate(vROpsStatMetadata: JsonObject?, logger: SimpleLogger?) {
        if (vROpsStatMetadata == null) return // Without metadata there is nothing to validate against

        // Find the attribute metadata for the referenced field
        var attributeMetadata: JsonObject? = null
        // A match is the first entry whose key equals vropsField exactly. Any JsonException while
        // walking the array, such as a missing key or an entry that is not an object, becomes a
        // ConfigurationException.
        try {
            attributeMetadata = vROpsStatMetadata.dig("resourceTypeAttributes").asJsonArray()
                .firstOrNull { it.asJsonObject().dig("key").asString() == vropsField }
                ?.asJsonObject()
        } catch (e: JsonException){
            throw ConfigurationException("Could not parse 'resourceTypeAttributes' from Aria Operations metadata. Could not validate Aria Operations fields.")
        }
        if (attributeMetadata == null) throw ConfigurationException("vropsField '$vropsField' in a filter condition was not found in the attributes for the ResourceType. Change the key to an attribute present on the Aria Operations resource.")

        try {
            // Only a JsonException from reading the property flag is caught here, and validation
            // then continues as if the field were a property.
            if (!attributeMetadata!!.dig("property").asBoolean()) throw ConfigurationException("Property Filter references field '$vropsField' which is a metric, not a property. Property filters must be properties.")
        } catch (e: JsonException){
            // Assume the field is a property and log a warning
            logger?.warnAndDebug("Could not parse whether $vropsField is a property from statsKeys metadata. We will assume that it is for test connection, but if there are issues during collection regarding this field, verify that it is a property and returns from the properties call in SuiteAPI.", e)
        }


        // Check the dataType against the filter value and operation; skip the check with a warning if no dataType is present
        val dataType: String
        // A missing or unreadable dataType2 ends validation early with a warning, so the value and
        // operation checks below never run for that field.
        try {
            dataType = attributeMetadata!!.dig("dataType2").asString()
        } catch (e: JsonException){
            // Log a warning
            logger?.warn("vropsField '$vropsField' in a filter condition is numerical. The dataType returned by Aria Operations is not present in the statKey description (likely because it is a custom property that has not been described). Cannot verify the dataType is correct. If it is not, a configuration exception will be thrown during collection.")
            return
        }

        // Only FLOAT fields are checked here, and any other dataType accepts every value and
        // operation. For FLOAT, a value of "abc" fails at once. A value of "5" parses to 5.0 and
        // passes unless the operation is CONTAINS or DOES_NOT_CONTAIN.
        val numericValue = value.toDoubleOrNull()
        if (numericValue == null && dataType == "FLOAT") {
            throw ConfigurationException("vropsField '$vropsField' in a filter condition is numerical, but the value '$value' in the filter condition cannot resolve to a number. Change the filter to a number, change the referenced field, or remove this condition.")
        }
        else if (numericValue != null && dataType == "FLOAT" && (
                    filterOperation == CustomPropertyFilterOperation.CONTAINS
                    || filterOperation == CustomPropertyFilterOperation.DOES_NOT_CONTAIN)
        ){
            throw ConfigurationException("The $filterOperation operator is not supported as a filter for number properties. Change the filter to either EQUALS or DOES_NOT_EQUAL for field '$vropsField' or remove the condition from the conditions list.")
        }
    }

    fun evaluate(resource: VROpsResource): Boolean {
        // The field is looked up by exact key. If it is absent, default is returned without
        // looking at the operation or value.
        val agnosticResourceProperty = resource.existingProperties[vropsField] ?: return default
        when(agnosticResourceProperty){
            // Numerical properties are compared as doubles
            is VROpsDoubleProperty -> {
                // The filter condition value must convert to a double for numerical fields
                val expectedDataDouble = value.toDoubleOrNull() ?: throw ConfigurationException("A string value '$value' was assigned as a filter condition for numerical field '$vropsField' on Custom Sync Class for resource type '${resource.type}'. Change the expected value to a number, change the field to a property that returns a string, or remove this filter condition.")

                val returnedPropertyDouble = agnosticResourceProperty.data
                // The comparison is exact equality, so the values "5" and "5.0" both parse to 5.0
                // and match stored data of 5.0, while stored data of 5.0001 does not match.
                return when(filterOperation){
                    CustomPropertyFilterOperation.EQUALS -> {
                        expectedDataDouble == returnedPropertyDouble
                    }
                    CustomPropertyFilterOperation.DOES_NOT_EQUAL -> {
                        expectedDataDouble != returnedPropertyDouble
                    }
                    CustomPropertyFilterOperation.CONTAINS, CustomPropertyFilterOperation.DOES_NOT_CONTAIN -> {
                        // Validation should catch this earlier; this is a fallback
                        throw ConfigurationException("The CONTAINS operator is not supported as a filter for number properties. Change the filter to either EQUALS or DOES_NOT_EQUAL for field '$vropsField' on Custom Sync Class for resource type '${resource.type}'")
                    }

                }

            }
            else -> {
                // Every property that is not a VROpsDoubleProperty is compared through its
                // stringValue, so here "5" and "5.0" are different values.
                val returnedPropertyStringNullSafe = agnosticResourceProperty.stringValue
                return when(filterOperation){
                    CustomPropertyFilterOperation.EQUALS -> {
                        returnedPropertyStringNullSafe == value
                    }
                    CustomPropertyFilterOperation.DOES_NOT_EQUAL -> {
                        returnedPropertyStringNullSafe != value
                    }
                    // This is a case-sensitive substring test: with the value "prod", a
                    // stringValue of "prod-eu" passes and "Prod-eu" fails.
                    CustomPropertyFilterOperation.CONTAINS -> {
                        returnedPropertyStringNullSafe.contains(value)
                    }
                    CustomPropertyFilterOperation.DOES_NOT_CONTAIN -> {
                        !returnedPropertyStringNullSafe.contains(value)
                    }

                }
            }
        }
    }
}
