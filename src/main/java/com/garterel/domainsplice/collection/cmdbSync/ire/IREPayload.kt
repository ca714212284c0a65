package com.garterel.domainsplice.collection.cmdbSync.ire

/**
 * Largest number of items in one IRE import set payload.
 */
private const val MAX_PAYLOAD_SIZE = 1000
