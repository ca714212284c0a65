/*
 * Builds a datastore resource widget for one kind: it applies the dashboard's widget defaults,
 * then fills an additional-columns array with six columns, one a cost column built by its own
 * class and five metric columns.
 */
package com.garterel.domainsplice.generators.dashboard.templates

import com.garterel.domainsplice.generators.builders.Json

/**
 * Being a (Json.Object) -> Unit, an instance can be handed to obj(...) like a lambda, as
 * DatastoreCostColumn is below.
 */
internal class DatastoreResourceWidget(private val dashboard : GroupCostAnalysisDashboard, private val datastoreKindId: String) : (Json.Object) -> Unit {
    override fun invoke(obj: Json.Object) {
        with(dashboard) {
            // The defaults are applied before the column array, and -1 is passed to the dashboard
            // helper unchanged.
            obj.resourceWidgetDefaults(datastoreKindId, -1)

            obj.arrayField("additionalColumns") {
                this.obj(DatastoreCostColumn(dashboard, datastoreKindId))
                // Each remaining column passes a header, a metric key, a metric name path and the
                // same kind id.
                this.obj { additionalColumn("Latency (ms)", "datastore|totalLatency_average", "Datastore|Total Latency (ms)", datastoreKindId) }
                this.obj { additionalColumn("Throughput (KBps)", "datastore|usage_average", "Datastore|Total Throughput (KBps)", datastoreKindId) }
                this.obj { additionalColumn("Read IOPS", "datastore|numberReadAveraged_average", "Datastore|Read IOPS", datastoreKindId) }
                this.obj { additionalColumn("Write IOPS", "datastore|numberWriteAveraged_average", "Datastore|Write IOPS", datastoreKindId) }
                this.obj { additionalColumn("Free Space (GB)", "diskspace|freespace", "Disk Space|Freespace (GB)", datastoreKindId) }
            }
        }
    }
}
