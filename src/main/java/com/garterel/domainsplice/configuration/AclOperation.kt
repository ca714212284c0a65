/*
 * Lists the kinds of operation and maps API strings onto them.
 */
package com.garterel.domainsplice.configuration

internal enum class AclOperation {
    READ,
    WRITE,
    DELETE,
    EDIT_CI_RELATIONS,
    OTHER;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Read", an empty string or any unknown text all
         * yield OTHER.
         */
        internal fun fromApi(apiString: String): AclOperation {
            return when(apiString) {
                "delete" -> DELETE
                "read" -> READ
                "write" -> WRITE
                "edit_ci_relations" -> EDIT_CI_RELATIONS
                else -> OTHER
            }
        }
    }
}
