package com.garterel.domainsplice.httpclients

/**
 * Shown on timeouts; suggests shrinking the initial sync period to lighten the first collection.
 */
private const val TIMEOUT_MSG =
    "A timeout occurred in the ServiceNow client. If this is the initial collection, reduce the 'Initial Alert Sync Period' in the advanced configuration."
