package com.garterel.domainsplice.model.vrops

/**
 * <b>Properties:</b>
 * <ul>
 * <li>{@link String} - FieldValue value</li>
 * <li>DataType - Data type</li>
 * <li>{@link Boolean} - is part of resource unique ID</li>
 * </ul>
 *
 * Helper class used for interacting with Aria Operations resources
 */
class VROpsIdentifier(name: String, val dataType: DataType, val isPartOfUniqueness: Boolean, value: String): VROpsField(name, when (dataType) {
    VROpsIdentifier.DataType.INTEGER -> VROpsNumberFieldValue(value.toDouble())
    VROpsIdentifier.DataType.FLOAT -> VROpsNumberFieldValue(value.toDouble())
    else -> VROpsStringFieldValue(value)
}) {

    override fun toString(): String {
        return "$key -> $fieldValue"
    }

    // Each constant's text is spelled out, so renaming a constant does not change its printed
    // form.
    enum class DataType {
        STRING { override fun toString(): String { return "STRING" } },
        INTEGER { override fun toString(): String { return "INTEGER" } },
        HOST { override fun toString(): String { return "HOST" }},
        IP { override fun toString(): String { return "IP" } },
        ENUM { override fun toString(): String { return "ENUM" } },
        PASSWORD { override fun toString(): String { return "PASSWORD" } },
        BOOLEAN { override fun toString(): String { return "BOOLEAN" } },
        FLOAT { override fun toString(): String { return "FLOAT" } },
        UNKNOWN { override fun toString(): String { return "UNKNOWN" } }
    }
}
