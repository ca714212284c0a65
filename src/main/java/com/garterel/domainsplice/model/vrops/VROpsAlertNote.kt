package com.garterel.domainsplice.model.vrops

/**
 * Built by getVROpsAlertNotes from one alertNotes entry, with the integer time widened to Long.
 */
data class VROpsAlertNote(val creationTimeUTC: Long, val note: String)
