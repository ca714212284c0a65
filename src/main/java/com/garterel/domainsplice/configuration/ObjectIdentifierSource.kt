/*
 * Enumerates MOID and UUID as the two possible object identifier sources.
 */
package com.garterel.domainsplice.configuration

enum class ObjectIdentifierSource {
    MOID,
    UUID
}
