/*
 * Formats a map entry as its key followed by the size of its column list.
 */
package com.garterel.domainsplice.configuration

import com.garterel.domainsplice.configuration.customtrees.CustomSyncDataColumn

internal val columnEntrySummary: (
        Map.Entry<String, List<CustomSyncDataColumn>>
    ) -> String = {

    "${it.key} with ${it.value.size} occurrences"
}
