/*
 * String conversion applying a String-to-String transform, with a description.
 */
package com.garterel.domainsplice.collection.cmdbSync.definition

class CmdbSyncStringConversion (description: String, val transform: (String) -> String): CmdbSyncConversion(description)
