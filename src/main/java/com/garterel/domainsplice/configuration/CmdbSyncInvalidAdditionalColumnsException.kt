/*
 * Error for invalid additional columns, whose public constructor prefixes the message with the
 * class identifier it concerns.
 */
package com.garterel.domainsplice.configuration

class CmdbSyncInvalidAdditionalColumnsException private constructor(message: String): ConfigurationException(message) {
    constructor(classIdentifier: String, message: String) : this(
        "Invalid CMDB Sync Additional Columns for '$classIdentifier': $message"
    )
}
