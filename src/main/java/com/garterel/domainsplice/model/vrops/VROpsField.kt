package com.garterel.domainsplice.model.vrops

/**
 * Represents a field in a vROPs object that we could add conversions for when building the cmdb sync definitions.
 */
sealed class VROpsField(val key: String, val fieldValue:VROpsFieldValue) {

    /**
     * The when is exhaustive only because VROpsFieldValue is sealed, so a new subclass needs its
     * own branch here.
     */
    val stringValue: String get() {
        return when(fieldValue) {
            is VROpsStringFieldValue -> fieldValue.value
            is VROpsNumberFieldValue -> "${fieldValue.data}"
        }
    }
}
