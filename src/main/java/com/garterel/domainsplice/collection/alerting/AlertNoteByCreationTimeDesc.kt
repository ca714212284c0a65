package com.garterel.domainsplice.collection.alerting

import com.garterel.domainsplice.model.vrops.VROpsAlertNote

/**
 * Sorts alert notes by the timestamp when they were created, newest first
 */
internal class AlertNoteByCreationTimeDesc: Comparator<VROpsAlertNote> {
    /**
     * The arguments are swapped so later timestamps sort first, and compareValues puts null
     * timestamps last.
     */
    override fun compare(a: VROpsAlertNote, b: VROpsAlertNote): Int = compareValues(b.creationTimeUTC, a.creationTimeUTC)
}
