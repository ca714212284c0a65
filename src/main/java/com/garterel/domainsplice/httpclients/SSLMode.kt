package com.garterel.domainsplice.httpclients

/**
 * Enum for the types of SSL verification for an http client.
 */
enum class SSLMode(
    public val label: kotlin.String
){

    NO_SSL (
    label = "No SSL"
    ),

    NO_VERIFY (
    label = "No Verify"
    ),

    VERIFY (
    label = "Verify"
    ),

    ;

    public companion object {

        /**
         * The match is exact and case-sensitive on label, not on name. An unknown label throws
         * IllegalArgumentException.
         */
        public fun labelOf(label: kotlin.String): SSLMode = SSLMode.values().find {
                 it.label == label
             } ?: throw IllegalArgumentException("No enum constant com.garterel.domainsplice.httpclients.SSLMode with label $label.")

    }

}
