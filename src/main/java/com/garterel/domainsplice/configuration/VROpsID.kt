package com.garterel.domainsplice.configuration

/**
 * Describes how a vROps resource is matched: the match type and, unless matching by UUID or name, the field to use.
 */
data class VROpsID(val type: ResourceMatchType, val field: String = "") {
    /**
     * UUID and NAME ignore field; other types reject blank fields, including the default.
     */
    fun isValid(): Boolean {
        return when (type) {
            ResourceMatchType.UUID, ResourceMatchType.NAME -> true
            else -> !field.isBlank()
        }
    }
}
